/*
 * Shows the members of one circle and lets them be removed; the circle's id and type arrive as
 * intent extras. onCreate reads Circles/<circleID> once to find the creator and, for a company
 * circle, to set up the show-each-other switch. Only after that read returns does it read the
 * circle's users node and build a CirclesDetailsAdapter over the static members list, with the
 * admin flag and the creator's uid. deleteMember is static and uses the context, reference and
 * list set in onCreate. onDestroy clears the list and resets the circle fields so that the next
 * circle opened starts empty.
 */
package com.sylero.pathfinder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.kyleduo.switchbutton.SwitchButton;
import com.sylero.pathfinder.adapters.CirclesDetailsAdapter;
import com.sylero.pathfinder.location.Circle;
import com.sylero.pathfinder.location.Member;
import com.sylero.pathfinder.utils.Utils;

import es.dmoral.prefs.Prefs;

import java.util.ArrayList;

public class CirclesDetailsActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Same object as this, used inside the anonymous listeners.
     */
    private final Context context = this;
    private ProgressDialog pDialog = null;

    @SuppressLint("StaticFieldLeak")
    private static ListView listView;
    /**
     * Static so deleteMember, which has no instance, can write to the database.
     */
    private static DatabaseReference mDatabase;
    @SuppressLint("StaticFieldLeak")
    private static Context staticContext;

    /**
     * Static and only appended to while loading; onDestroy clears it so reopening does not
     * duplicate members.
     */
    private static ArrayList<Member> members = new ArrayList<>();

    private static String adminUID; // Creator of the circle
    private static String circleID; // Passed as an extra.
    private String circleType; // Passed as an extra.
    /**
     * Static and reset in onDestroy so one circle's creator rights never carry over to the next
     * circle.
     */
    private static Boolean isAdmin = false; // Whether the current user created the circle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Prefs.with(context).contains("locale")) {
            Utils.forceCustomLocale(context, Prefs.with(context).read("locale", ""));
        }

        setTitle(getResources().getString(R.string.circles_details_title));
        setContentView(R.layout.activity_circles_details);
        staticContext = this;

        Intent intent = getIntent();
        // Every database path in this activity is built from circleID.
        circleID = intent.getStringExtra("circleID");
        // Compared with "Company" when the user is the creator, so it must be present for that
        // case.
        circleType = intent.getStringExtra("type");

        mDatabase = FirebaseDatabase.getInstance().getReference();
        listView = findViewById(R.id.lv_circles_details);

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        showpDialog(R.string.loading);

        /*
         * Determine if we are the creator of the circle and, for company circles,
         * whether members are allowed to see each other.
         */
        mDatabase.child("Circles").child(circleID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Circle circle = dataSnapshot.getValue(Circle.class);

                if (circle != null) {
                    // Kept for the adapter, which receives it together with isAdmin.
                    adminUID = circle.generatedBy;

                    if (circle.generatedBy.equals(LoginActivity.currentUser.getUid())) {
                        isAdmin = true;

                        // Only the creator of a company circle gets the visible switch; its
                        // listener writes each change straight to isShowEachOther.
                        if (circleType.equals("Company")) {
                            RelativeLayout show_each_other_view = findViewById(R.id.circle_details_switch_view);
                            show_each_other_view.setVisibility(View.VISIBLE);
                            SwitchButton show_each_other = findViewById(R.id.circle_details_switch);
                            show_each_other.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    mDatabase.child("Circles").child(CirclesDetailsActivity.circleID)
                                            .child("isShowEachOther").setValue(isChecked);
                                }
                            });
                        }
                    }

                    // Sets the switch for any company circle, creator or not. For the creator the
                    // listener is already attached, so a state change here writes the loaded value
                    // back.
                    if (circle.type.equals("Company")) {
                        SwitchButton show_each_other = findViewById(R.id.circle_details_switch);
                        show_each_other.setChecked(circle.isShowEachOther);
                    }
                }

                /*
                 * Load the members of this circle.
                 */
                mDatabase.child("Circles").child(CirclesDetailsActivity.circleID).child("users")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // Each child key is a member's uid. The copy takes only fullName
                                // and isTracking and keeps the key as id, so a value that converts
                                // to null still gives a row holding just the id.
                                for (DataSnapshot ds: dataSnapshot.getChildren()) {
                                    try {
                                        Member member = ds.getValue(Member.class);
                                        Member user = new Member();

                                        if (member != null) {
                                            user.fullName = member.fullName;
                                            user.isTracking = member.isTracking;
                                        }

                                        user.id = ds.getKey();

                                        members.add(user);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Hidden before the adapter is set, whether or not any members
                                // were found.
                                hidepDialog();

                                CirclesDetailsAdapter adapter = new CirclesDetailsAdapter(context, members, isAdmin, adminUID);
                                listView.setAdapter(adapter);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                hidepDialog();
                                Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "onCancelled: get users error");
                            }
                        });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                hidepDialog();
                Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "onCancelled: get users error");
            }
        });
    }

    /**
     * Asks for confirmation, then unlinks the member at position on both sides: the circle under
     * their myCircles and their entry under the circle's users. The list entry is removed after
     * both calls, because each reads the uid through members.get(position).
     */
    public static void deleteMember(final int position) {
        new AlertDialog.Builder(staticContext)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(staticContext.getResources().getString(R.string.circles_details_delete_user))

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mDatabase.child("Users").child(members.get(position).id).child("myCircles").child(circleID).removeValue();
                        mDatabase.child("Circles").child(circleID).child("users").child(members.get(position).id).removeValue();

                        members.remove(position);
                        CirclesDetailsAdapter adapter = new CirclesDetailsAdapter(staticContext, members, isAdmin, adminUID);
                        listView.setAdapter(adapter);
                    }}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If left this activity, get rid of the members list
        members.clear();

        // circleID and adminUID are static and would otherwise carry over to the next circle
        // opened.
        circleType = "";
        circleID = "";
        adminUID = "";
        isAdmin = false;
    }

    /**
     * Sets the message only when the dialog is hidden, but calls show on every call.
     */
    private void showpDialog(int translationKey) {
        if (!pDialog.isShowing()) {
            pDialog.setMessage(getResources().getString(translationKey));
        }

        pDialog.show();
    }

    /**
     * Dismisses only a showing dialog, so calls from any failure path do no harm.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
