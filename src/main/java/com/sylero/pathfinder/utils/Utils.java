package com.sylero.pathfinder.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.sylero.pathfinder.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

  /**
   * Returns the String for resource ID in current Context
   * (<code>Activity</code> or <code>Service</code>)
   *
   * @param context the Context in which the method is being used
   *                (<code>Activity</code> or <code>Service</code>)
   * @param id      the resource ID, for example R.string.app_name
   * @return the String for the resource ID
   */
  public static String getResourceString(Context context, int id) {
    return context.getResources().getString(id);
  }

  /**
   * Formats the epoch time to a human readable String
   *
   * @param epochTime epoch time
   * @return human readable String in <code>dd.MM.yyyy 'at' HH:mm:ss</code> format
   */
  public static String getTimeString(long epochTime) {
    // A new formatter per call, since SimpleDateFormat is not thread safe; for example epoch 0 in
    // a UTC default zone gives "01.01.1970 at 00:00:00".
    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy 'at' HH:mm:ss", Locale.getDefault());
    return formatter.format(new Date(epochTime));
  }


  /**
   * Same as getTimeString but date only, with no time of day.
   */
  public static String getShortTimeString(long epochTime) {
    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    return formatter.format(new Date(epochTime));
  }

  /**
   * Overrides the Locale in application, so the language can be choosen at runtime
   *
   * @param context  Activity or Application context
   * @param language String representation of the language, required, won't do any action if empty String
   */
  public static void forceCustomLocale(Context context, final String language) {
    // A null language throws here; only the empty string takes the logging branch.
    if(!language.equals("")) {
      Resources res = context.getResources();
      // Change locale settings in the app.
      DisplayMetrics dm = res.getDisplayMetrics();
      Configuration conf = res.getConfiguration();

      // API 17 added setLocale; older releases need the public field, so exactly one branch runs.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        conf.setLocale(new Locale(language.toLowerCase()));

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        conf.locale = new Locale(language.toLowerCase());

      // Changes the shared Resources in place, so strings loaded afterwards from any context using
      // them follow the new language.
      res.updateConfiguration(conf, dm);

    }else {
      Log.d(context.getClass().getSimpleName(), "Locale is empty");
    }

  }

  /**
   * Shortcut to show generic error Toast
   *
   * @param context the Context (Activity or Application)
   */
  public static void errorOccured(Context context) {
    // Always LENGTH_SHORT and the shared R.string.error text, whatever went wrong.
    Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
  }



}
