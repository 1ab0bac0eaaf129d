/*
 * Shows who tracks the user in the active circle, read once per onCreate from
 * Users/<uid>/myCircles/<activeCircle>/trackers. The first read fills followers with tracker uids
 * and statuses with whether each stored value is true. getNames then reads Users/<uid> for each
 * follower and sets the adapter once the count of names matches. removeFollower and
 * changeFollowerStatus are static and go through trackers(), which needs mDatabase and
 * staticContext from an earlier onCreate and an activeCircle pref.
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
import com.sylero.pathfinder.adapters.FamilyTrackerFollowersListAdapter;
import com.sylero.pathfinder.location.User;
import com.sylero.pathfinder.utils.Utils;

import es.dmoral.prefs.Prefs;

import java.util.ArrayList;

/**
 * The people who track me in the active circle: Users/<me>/myCircles/<activeCircle>/trackers.
 * followers, statuses and names are parallel lists (the adapter counts followers, shows names).
 */
public class FamilyTrackerFollowersActivity extends AppCompatActivity {
    private static ListView listView;
    private final String TAG = this.getClass().getSimpleName();
    private final Context context = this;
    /**
     * Tracker uids, in the order the snapshot returns its children.
     */
    public static ArrayList<String> followers = new ArrayList<>();
    public static ArrayList<Boolean> statuses = new ArrayList<>();
    public static ArrayList<String> names = new ArrayList<>();

    private static DatabaseReference mDatabase;
    private static Context staticContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Prefs.with(context).contains("locale")) {
            Utils.forceCustomLocale(context, Prefs.with(context).read("locale", ""));
        }
        setTitle(getResources().getString(R.string.family_tracker_followers_title));
        this.setContentView(R.layout.activity_family_tracker_followed);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        staticContext = this;

        mDatabase = FirebaseDatabase.getInstance().getReference();
        listView = findViewById(R.id.lv_family_tracker_followed);

        // Cleared here rather than in onStop, so the list still matches them when the screen
        // comes back after being hidden.
        followers.clear();
        statuses.clear();
        names.clear();
        trackers().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    followers.add(data.getKey());
                    // Boolean.TRUE.equals gives false for a null or non-Boolean value instead of
                    // failing on unboxing.
                    statuses.add(Boolean.TRUE.equals(data.getValue()));
                }
                // Started only after every tracker is listed, since the completion check compares
                // against this list's size.
                getNames(followers);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: get followers error");
            }
        });
    }

    /**
     * Builds the path on each call, so it follows the activeCircle pref as currently stored; the
     * pref is read through staticContext.
     */
    private static DatabaseReference trackers() {
        return mDatabase.child("Users").child(LoginActivity.currentUser.getUid()).child("myCircles")
                .child(Prefs.with(staticContext).read("activeCircle")).child("trackers");
    }

    public static void removeFollower(final int position) {
        new AlertDialog.Builder(staticContext)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(staticContext.getResources().getString(R.string.family_tracker_followers_delete))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tracker node is removed using the uid still at position, before the
                        // lists shift.
                        trackers().child(followers.get(position)).removeValue();
                        followers.remove(position);
                        statuses.remove(position);
                        names.remove(position);
                        // All three lists lose the same index, so positions keep matching between
                        // them.
                        listView.setAdapter(new FamilyTrackerFollowersListAdapter(staticContext, names));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void getNames(final ArrayList<String> uids) {
        for (int i = 0; i < uids.size(); i++) {
            // One single read per uid, and each successful callback adds exactly one name.
            mDatabase.child("Users").child(uids.get(i)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User user = dataSnapshot.getValue(User.class);
                    // One name per follower, even without a profile, as the adapter counts followers;
                    // the adapter is set once every name is in.
                    names.add(user == null || user.fullName == null || user.fullName.equals("")
                            ? getResources().getString(R.string.family_tracker_no_name) : user.fullName);
                    // With 3 followers the adapter is set when the third name arrives; with 0
                    // followers no read runs and no adapter is set.
                    if (names.size() == uids.size()) {
                        listView.setAdapter(new FamilyTrackerFollowersListAdapter(context, names));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed read adds no name, so names.size() stays below uids.size() and the
                    // adapter is not set.
                    Log.e(TAG, "onCancelled: get user name error");
                }
            });
        }
    }

    /**
     * Writes the status straight to trackers/<key>; the statuses list is not changed here.
     */
    public static void changeFollowerStatus(String key, Boolean status) {
        trackers().child(key).setValue(status);
    }
}
