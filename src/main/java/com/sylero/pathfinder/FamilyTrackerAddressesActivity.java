/*
 * Loads the signed-in user's saved places from Addresses/<uid> once per onCreate into two static
 * parallel lists, the Address values and their push keys, and shows them in a list. deleteAddress
 * is static. It confirms with a dialog, removes the database node by the key at the same index,
 * then drops both list entries and rebuilds the adapter. Because the lists and views are static,
 * deleteAddress works on whatever the latest onCreate stored, so onCreate must have run first.
 */
package com.sylero.pathfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sylero.pathfinder.adapters.FamilyTrackerAddressesListAdapter;
import com.sylero.pathfinder.location.Address;
import com.sylero.pathfinder.utils.Utils;

import es.dmoral.prefs.Prefs;

import java.util.ArrayList;

/**
 * My saved locations, Addresses/<uid>/<push key>; addresses and keys are parallel lists.
 */
public class FamilyTrackerAddressesActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    private final Context context = this;
    /**
     * Index i here and index i in keys describe the same stored place; the paired adds in
     * onDataChange and the paired removes keep that true.
     */
    public static ArrayList<Address> addresses = new ArrayList<>();
    public static ArrayList<String> keys = new ArrayList<>();

    private static ListView listView;
    private static DatabaseReference mDatabase;
    /**
     * Set in onCreate so the static deleteAddress has a Context for its dialog and resources.
     */
    private static Context staticContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Prefs.with(context).contains("locale")) {
            Utils.forceCustomLocale(context, Prefs.with(context).read("locale", ""));
        }
        setTitle(getResources().getString(R.string.family_tracker_addresses_title));
        setContentView(R.layout.activity_family_tracker_addresses);
        staticContext = this;

        mDatabase = FirebaseDatabase.getInstance().getReference();
        listView = findViewById(R.id.lv_family_tracker_addresses);

        // Cleared before the read so reopening the screen does not append a second copy of each
        // place.
        addresses.clear();
        keys.clear();
        mDatabase.child("Addresses").child(LoginActivity.currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    Address address = data.getValue(Address.class);
                    // A child that does not map to an Address is skipped together with its key, so
                    // the two lists stay aligned.
                    if (address != null) {
                        addresses.add(address);
                        keys.add(data.getKey());
                    }
                }
                // The adapter is created only after the whole snapshot is read; with no children
                // it gets an empty list.
                listView.setAdapter(new FamilyTrackerAddressesListAdapter(context, addresses));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Utils.errorOccured(context);
                Log.e(TAG, "onCancelled: get addresses error");
            }
        });
    }

    public static void deleteAddress(final int position) {
        // A position past the end returns without a dialog, e.g. 3 when only 3 keys (0..2) are
        // loaded.
        if (position >= keys.size()) {
            return;
        }
        new AlertDialog.Builder(staticContext)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(staticContext.getResources().getString(R.string.family_tracker_addresses_delete))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The key is read before the removes below shift the lists; doing it after
                        // would address another node.
                        mDatabase.child("Addresses").child(LoginActivity.currentUser.getUid()).child(keys.get(position)).removeValue();
                        addresses.remove(position);
                        keys.remove(position);
                        listView.setAdapter(new FamilyTrackerAddressesListAdapter(staticContext, addresses));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
