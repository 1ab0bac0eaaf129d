/*
 * Shows the settings_items rows, of which only row 10 reacts: it opens a dialog listing
 * settings_languages. Picking an entry saves the matching LOCALES code into the "locale" pref and
 * recreates the screen. Its onCreate then applies that locale through Utils.forceCustomLocale, as
 * the other screens do in theirs.
 */
package com.sylero.pathfinder;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sylero.pathfinder.adapters.LanguageSelectAdapter;
import com.sylero.pathfinder.adapters.SettingsAdapter;
import com.sylero.pathfinder.utils.Utils;

import es.dmoral.prefs.Prefs;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * SettingsAdapter's 10 rows (titles only) plus row 10 "Language", which picks English or Turkish.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Indexed by the dialog's row position, so its order must match R.array.settings_languages:
     * row 0 saves "en", row 1 saves "tr".
     */
    private static final String[] LOCALES = {"en", "tr"};
    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Prefs.with(context).contains("locale")) {
            Utils.forceCustomLocale(context, Prefs.with(context).read("locale", ""));
        }
        setTitle(getResources().getString(R.string.settings_title));
        setContentView(R.layout.activity_settings);

        ListView listView = findViewById(R.id.lv_settings);
        ArrayList<String> rows = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.settings_items)));
        listView.setAdapter(new SettingsAdapter(context, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the language row does anything.
                if (position == 10) {
                    showLanguageDialog();
                }
            }
        });
    }

    private void showLanguageDialog() {
        // The circle-select layout is reused here only for its ListView.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_circle_select, null);
        final AlertDialog alertD = new AlertDialog.Builder(context).create();
        ListView lv_dialog_circle_select = dialogView.findViewById(R.id.lv_dialog_circle_select);
        ArrayList<String> languages = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.settings_languages)));
        lv_dialog_circle_select.setAdapter(new LanguageSelectAdapter(context, languages));
        lv_dialog_circle_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Prefs.with(context).write("locale", LOCALES[position]);
                alertD.dismiss();
                // recreate() reruns onCreate, which reads the new pref and applies it; the dialog
                // is dismissed first.
                recreate();
            }
        });
        alertD.setView(dialogView);
        alertD.show();
    }
}
