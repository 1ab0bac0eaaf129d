/*
 * Lists the people the current user tracks in the active circle, and lets an entry be removed or
 * its tracking flag changed. onCreate reads trackedByMe under the active circle into three static
 * parallel lists of keys, statuses and names. getNames then fetches each name and redraws the list
 * as each answer arrives. The static removeFollowed and changeFollowedStatus use the static
 * database reference and context, so they work only after onCreate has set them.
 */
package com.sylero.pathfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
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
import com.sylero.pathfinder.adapters.FamilyTrackerFollowedListAdapter;
import com.sylero.pathfinder.location.User;
import com.sylero.pathfinder.utils.Utils;

import es.dmoral.prefs.Prefs;

import java.util.ArrayList;

public class FamilyTrackerFollowedActivity extends AppCompatActivity {
    /**
     * Static so removeFollowed can replace its adapter without an instance.
     */
    private static ListView listView;
    private final String TAG = this.getClass().getSimpleName();
    private final Context context = this;
    /**
     * followedKeys, followedStatuses and followedNames are parallel: index i in each describes the
     * same uid, so every add or remove must touch all three.
     */
    public static ArrayList<String> followedKeys = new ArrayList<>();
    public static ArrayList<Boolean> followedStatuses = new ArrayList<>();
    public static ArrayList<String> followedNames = new ArrayList<>();

    private static DatabaseReference mDatabase;
    /**
     * Set to this activity in onCreate; the static methods use it for their dialog and Prefs
     * reads.
     */
    private static Context staticContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Prefs.with(context).contains("locale")) {
            Utils.forceCustomLocale(context, Prefs.with(context).read("locale", ""));
        }
        this.setContentView(R.layout.activity_family_tracker_followed);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        staticContext = this;

        mDatabase = FirebaseDatabase.getInstance().getReference();
        listView = findViewById(R.id.lv_family_tracker_followed);

        // Reads Users/<uid>/myCircles/<activeCircle>/trackedByMe, which needs currentUser set and
        // an activeCircle pref.
        mDatabase.child("Users").child(LoginActivity.currentUser.getUid()).child("myCircles").child(Prefs.with(staticContext).read("activeCircle")).child("trackedByMe").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    followedKeys.add(data.getKey());
                    // Each child value is cast to boolean, so every entry under trackedByMe is
                    // expected to hold a boolean.
                    followedStatuses.add((boolean) data.getValue());
                }
                // Called only after all keys are collected, so getNames sizes the names list to
                // match them.
                getNames(followedKeys);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: get users error");
            }
        });
    }

    /**
     * position indexes the three parallel lists; on confirm, the database entry is deleted and the
     * same index is dropped from each list before the list is rebuilt.
     */
    public static void removeFollowed(final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(staticContext)
                .setTitle("Uyarı")
                .setMessage("Takip ettiğiniz kişiyi silmek istediğinize emin misiniz?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The key is read here, before the removal on the next line shifts the
                        // list.
                        mDatabase.child("Users").child(LoginActivity.currentUser.getUid()).child("myCircles").child(Prefs.with(staticContext).read("activeCircle")).child("trackedByMe").child(FamilyTrackerFollowedActivity.followedKeys.get(position)).removeValue();
                        followedKeys.remove(position);
                        followedNames.remove(position);
                        followedStatuses.remove(position);
                        FamilyTrackerFollowedListAdapter adapter = new FamilyTrackerFollowedListAdapter(staticContext, followedNames);
                        listView.setAdapter(adapter);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    private void getNames(ArrayList<String> uids) {
        // One slot a key, so each name lands at its key's position whatever order they arrive in.
        for (int i = 0; i < uids.size(); i++) {
            followedNames.add("İsim bilgisi bulunamadı");
        }
        // Each callback keeps its own finalI, so the reply for the third uid writes slot 2
        // whatever order replies come in.
        for (int i = 0; i < uids.size(); i++) {
            final int finalI = i;
            mDatabase.child("Users").child(uids.get(i)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User user = dataSnapshot.getValue(User.class);
                    if (user != null) {
                        // A null or empty fullName keeps the placeholder; a missing user leaves
                        // the slot unchanged but still triggers a redraw.
                        if (user.fullName == null || user.fullName.equals("")) {
                            followedNames.set(finalI, "İsim bilgisi bulunamadı");

                        } else {
                            followedNames.set(finalI, user.fullName);
                        }
                    }
                    // A new adapter is built on every reply, so three followed users cause three
                    // redraws.
                    FamilyTrackerFollowedListAdapter adapter = new FamilyTrackerFollowedListAdapter(context, followedNames);
                    listView.setAdapter(adapter);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "onCancelled: get user name error");
                }
            });
        }
    }

    /**
     * Overwrites one uid's trackedByMe flag in the database; the local followedStatuses list is
     * not updated.
     */
    public static void changeFollowedStatus(String followedUID, Boolean status) {
        mDatabase.child("Users").child(LoginActivity.currentUser.getUid()).child("myCircles").child(Prefs.with(staticContext).read("activeCircle")).child("trackedByMe").child(followedUID).setValue(status);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate and getNames only append, so without this clearing a reopened screen would show
        // every entry twice.
        followedKeys.clear();
        followedStatuses.clear();
        followedNames.clear();
    }
}
