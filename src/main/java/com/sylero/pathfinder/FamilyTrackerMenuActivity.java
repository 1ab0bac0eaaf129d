/*
 * Builds the groups menu from the menu_items array and routes each row position to a screen or an
 * action. invite writes a random six-character code under codes/<CODE> that points at the active
 * circle, then shows it. saveMyLocation takes FamilyTrackerActivity's last location and, once the
 * user names it, pushes an Address under Addresses/<uid>. logout stops tracking, signs out, clears
 * the stored user prefs and restarts at the login in a fresh task. Positions missing from the
 * switch do nothing.
 */
package com.sylero.pathfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sylero.pathfinder.adapters.FamilyTrackerMenuListAdapter;
import com.sylero.pathfinder.location.Address;
import com.sylero.pathfinder.location.Code;
import com.sylero.pathfinder.location.TrackingService;
import com.sylero.pathfinder.utils.Utils;

import es.dmoral.prefs.Prefs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The groups menu. Rows follow FamilyTrackerMenuListAdapter's positions (headers 0, 2, 5, 8, 10)
 * plus 13 "People I follow" and 14 "My followers".
 */
public class FamilyTrackerMenuActivity extends AppCompatActivity {
    /**
     * 26 letters and 10 digits, so a six-character code has 36^6 = 2,176,782,336 possible values.
     */
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final Context context = this;
    private DatabaseReference mDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Prefs.with(context).contains("locale")) {
            Utils.forceCustomLocale(context, Prefs.with(context).read("locale", ""));
        }
        setTitle(getResources().getString(R.string.menu_title));
        setContentView(R.layout.activity_family_tracker_menu);
        mDatabase = FirebaseDatabase.getInstance().getReference();

        ListView listView = findViewById(R.id.lv_family_tracker_menu);
        ArrayList<String> rows = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.menu_items)));
        listView.setAdapter(new FamilyTrackerMenuListAdapter(context, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Case numbers follow the order of R.array.menu_items as the adapter draws it;
                // changing that array shifts these positions.
                switch (position) {
                    case 1: open(CirclesActivity.class); break;
                    case 3: invite(); break;
                    case 4: open(FamilyTrackerCodeUseActivity.class); break;
                    case 6: open(FamilyTrackerAddressesActivity.class); break;
                    case 7: saveMyLocation(); break;
                    case 9: open(SettingsActivity.class); break;
                    case 11: open(FamilyTrackerProfileActivity.class); break;
                    case 12: logout(); break;
                    case 13: open(FamilyTrackerFollowedActivity.class); break;
                    case 14: open(FamilyTrackerFollowersActivity.class); break;
                    default: break; // section headers
                }
            }
        });
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(context, screen));
    }

    /**
     * Writes codes/<CODE> for the active circle and shows the code.
     */
    private void invite() {
        // Without an active circle there is nothing to attach the code to, so an error is shown
        // and nothing is written.
        if (!Prefs.with(context).contains("activeCircle")) {
            Utils.errorOccured(context);
            return;
        }
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // nextInt(36) yields 0..35, a uniform index into CODE_CHARS.
            sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        String codeText = sb.toString();

        Code code = new Code();
        code.circleID = Prefs.with(context).read("activeCircle");
        code.generatedBy = LoginActivity.currentUser.getUid();
        code.createdAt = System.currentTimeMillis();
        // The code itself is the key, so a new code equal to an existing one replaces that entry;
        // the value holds the circle, the creator uid and the creation time in milliseconds.
        mDatabase.child("codes").child(codeText).setValue(code);

        new AlertDialog.Builder(context)
                .setTitle(getResources().getString(R.string.menu_invite_code_title))
                .setMessage(codeText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Asks a name and pushes the current location as an Address under Addresses/<uid>.
     */
    private void saveMyLocation() {
        // The location is read once here, and the save uses this captured fix even if a newer one
        // arrives while the dialog is open.
        final Location location = FamilyTrackerActivity.userLocation;
        if (location == null) {
            Utils.errorOccured(context);
            return;
        }
        final EditText input = new EditText(context);
        input.setHint(getResources().getString(R.string.menu_save_location_hint));
        input.setSingleLine(true);
        final AlertDialog alertD = new AlertDialog.Builder(context)
                .setTitle(getResources().getString(R.string.menu_save_location_title))
                .setView(input)
                .setPositiveButton(getResources().getString(R.string.button_save), null)
                .setNegativeButton(getResources().getString(R.string.button_cancel), null)
                .create();
        alertD.show();
        // Set after show() so an empty name keeps the dialog open.
        alertD.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name of only spaces counts as empty.
                String name = input.getText().toString().trim();
                if (name.equals("")) {
                    Toast.makeText(context, getResources().getString(R.string.error_empty_string), Toast.LENGTH_SHORT).show();
                    return;
                }
                Address address = new Address();
                address.name = name;
                address.latitude = location.getLatitude();
                address.longitude = location.getLongitude();
                // push() makes a new key on each save, so saving the same name twice stores two
                // entries.
                mDatabase.child("Addresses").child(LoginActivity.currentUser.getUid()).push().setValue(address);
                alertD.dismiss();
            }
        });
    }

    private void logout() {
        // Tracking stops first so no more fixes are written for the signed-out user; the service's
        // listener also drops fixes once currentUser is null.
        stopService(new Intent(context, TrackingService.class));
        FirebaseAuth.getInstance().signOut();
        LoginActivity.currentUser = null;
        // Only these four keys are removed; others such as locale and token stay, so the chosen
        // language survives logout.
        for (String key : new String[]{"profileCreated", "username", "activeCircle", "activeCircleName"}) {
            Prefs.with(context).remove(key);
        }
        Intent i = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the signed-out
        // menu.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
