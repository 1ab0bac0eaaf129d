/*
 * Lists the signed-in user's circles from the Firebase Realtime Database and lets them create or
 * delete a circle. onResume calls getCircles, which reads Users/<uid>/myCircles once. It appends
 * each circle to the static circles list and a parallel adminStatuses list, then sets a fresh
 * CirclesAdapter; onPause empties both lists so the next load starts clean. The add button first
 * checks myCircles for a circle the user generated and, if there is none, opens a dialog that
 * writes the new circle to three places and reloads. deleteCircle is static and uses the static
 * views, database reference and context stored in onCreate, so it works only after onCreate has
 * run.
 */
package com.sylero.pathfinder;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sylero.pathfinder.adapters.CirclesAdapter;
import com.sylero.pathfinder.location.Circle;
import com.sylero.pathfinder.location.Member;
import com.sylero.pathfinder.location.User;
import com.sylero.pathfinder.utils.Utils;

import es.dmoral.prefs.Prefs;

import java.util.ArrayList;

/**
 * The suppression covers the static view and context fields below, which hold references to this
 * activity.
 */
@SuppressLint("StaticFieldLeak")
public class CirclesActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Same object as this, used inside the anonymous listeners, where this would refer to the
     * listener.
     */
    private final Context context = this;
    /**
     * Created in onCreate; showpDialog and hidepDialog check isShowing, so repeated calls do
     * nothing extra.
     */
    private ProgressDialog pDialog = null;

    /**
     * Static so the static deleteCircle and the background helpers can reach the list and the
     * empty-state views; each onCreate assigns them again.
     */
    private static ListView listView;
    private static ImageView circles_background_image;
    private static TextView tv_circles_empty_topmessage;
    private static TextView tv_circles_empty_bottommessage;
    private static DatabaseReference mDatabase;
    private static Context staticContext;

    /**
     * circles and adminStatuses are parallel: entry i of adminStatuses says whether the user
     * generated circles[i]. getCircles fills both, and they are emptied in onPause and before the
     * reload after a create.
     */
    private static ArrayList<Circle> circles = new ArrayList<>();
    private static ArrayList<Boolean> adminStatuses = new ArrayList<>();

    /**
     * Type stored on the next created circle. The dialog's type buttons set it, and because it is
     * static it keeps the last choice across dialogs rather than returning to Family.
     */
    private static String circleType = "Family"; //Default
    /**
     * Set by the add-button lookup: true when any circle in myCircles was generated by the current
     * user.
     */
    Boolean isAdmin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the saved locale before the title is set and the layout is inflated, so both use
        // it.
        if (Prefs.with(context).contains("locale")) {
            Utils.forceCustomLocale(context, Prefs.with(context).read("locale", ""));
        }

        setTitle(getResources().getString(R.string.circles_title));
        setContentView(R.layout.activity_circles);
        // Kept for the static deleteCircle, which builds its confirmation dialog on this context.
        staticContext = this;

        mDatabase = FirebaseDatabase.getInstance().getReference();

        listView = findViewById(R.id.lv_circles);

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // Stays up until the getCircles call started from onResume returns, on success or on
        // failure.
        showpDialog(R.string.loading);

        circles_background_image = findViewById(R.id.circles_background_image);
        tv_circles_empty_topmessage = findViewById(R.id.tv_circles_empty_topmessage);
        tv_circles_empty_bottommessage = findViewById(R.id.tv_circles_empty_bottommessage);

        ImageButton addCircleButton = findViewById(R.id.btn_circles_add);
        addCircleButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the user's myCircles once to decide whether they may create another
                // circle.
                mDatabase.child("Users").child(LoginActivity.currentUser.getUid()).child("myCircles")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // Reset on each click so the result of an earlier click does not
                                // carry over.
                                isAdmin = false;
                                for (DataSnapshot ds: dataSnapshot.getChildren()) {
                                    Circle circle = ds.getValue(Circle.class);

                                    // One circle whose generatedBy equals the user's uid is enough
                                    // to mark them as a creator and block creation.
                                    if (circle != null && circle.generatedBy.equals(LoginActivity.currentUser.getUid())) {
                                        isAdmin = true;
                                    }
                                }

                                // Creation is allowed only while no circle in myCircles is the
                                // user's own. For example, with one circle they created and two
                                // they joined, only the toast appears.
                                if (isAdmin) {
                                    Toast.makeText(context, getResources().getString(R.string.circles_count_error), Toast.LENGTH_SHORT).show();
                                } else {
                                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                                    View promptView = layoutInflater.inflate(R.layout.dialog_circle_save, null);
                                    final AlertDialog alertD = new AlertDialog.Builder(context).create();

                                    Button btn_dialog_circle_type_family = promptView.findViewById(R.id.btn_dialog_circle_type_family);
                                    Button btn_dialog_circle_type_company = promptView.findViewById(R.id.btn_dialog_circle_type_company);
                                    btn_dialog_circle_type_family.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Highlights the chosen button and dims the other;
                                            // only circleType is read when saving.
                                            circleType = "Family";
                                            btn_dialog_circle_type_family.setBackgroundColor(getResources().getColor(R.color.title));
                                            btn_dialog_circle_type_family.setTextColor(getResources().getColor(R.color.white));
                                            btn_dialog_circle_type_company.setBackgroundColor(getResources().getColor(R.color.white));
                                            btn_dialog_circle_type_company.setTextColor(getResources().getColor(R.color.title));
                                        }
                                    });
                                    btn_dialog_circle_type_company.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            circleType = "Company";
                                            btn_dialog_circle_type_company.setBackgroundColor(getResources().getColor(R.color.title));
                                            btn_dialog_circle_type_company.setTextColor(getResources().getColor(R.color.white));
                                            btn_dialog_circle_type_family.setBackgroundColor(getResources().getColor(R.color.white));
                                            btn_dialog_circle_type_family.setTextColor(getResources().getColor(R.color.title));
                                        }
                                    });

                                    Button dialog_circlesave_submit_btn = promptView.findViewById(R.id.btn_dialog_circle_save_submit);
                                    Button dialog_circlesave_cancel_btn = promptView.findViewById(R.id.btn_dialog_circle_save_cancel);
                                    final EditText circlesave_input = promptView.findViewById(R.id.et_dialog_circle_save_input);

                                    dialog_circlesave_submit_btn.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Empty names are refused, but a name made only of
                                            // spaces passes this check.
                                            if (circlesave_input.getText().toString().equals("")) {
                                                Toast.makeText(context, getResources().getString(R.string.error_empty_string), Toast.LENGTH_SHORT).show();
                                            } else {
                                                try {
                                                    // Reads the user's own record to copy fullName into
                                                    // the creator's member entry.
                                                    mDatabase.child("Users").child(LoginActivity.currentUser.getUid())
                                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                    try {
                                                                        User userItem = dataSnapshot.getValue(User.class);
                                                                        // If the user record is missing, userItem is null
                                                                        // and the exception is caught below, so nothing is
                                                                        // written and the dialog stays open.
                                                                        String creatorName = userItem.fullName;

                                                                        // push() creates a unique key under Circles; the
                                                                        // same key names the circle in Circles and in the
                                                                        // user's myCircles.
                                                                        String key = mDatabase.child("Circles").push().getKey();

                                                                        Circle circle = new Circle();
                                                                        circle.createdAt = System.currentTimeMillis();
                                                                        circle.id = key;
                                                                        circle.generatedBy = LoginActivity.currentUser.getUid();
                                                                        circle.name = circlesave_input.getText().toString();
                                                                        // New circles start with a limit of 4 and with
                                                                        // members hidden from each other.
                                                                        circle.limit = 4;
                                                                        circle.type = circleType;
                                                                        circle.isShowEachOther = false;

                                                                        Member member = new Member();
                                                                        member.fullName = creatorName;
                                                                        member.isTracking = true;
                                                                        // The creator joins as a tracking member, carrying
                                                                        // the push token stored in Prefs.
                                                                        member.pushToken = Prefs.with(context).read("token");

                                                                        // setValue on the circle node replaces everything
                                                                        // under it, so the creator's users entry is written
                                                                        // after it; the reverse order would have the circle
                                                                        // write overwrite that entry.
                                                                        mDatabase.child("Circles").child(key).setValue(circle);
                                                                        mDatabase.child("Circles").child(key).child("users")
                                                                                .child(LoginActivity.currentUser.getUid()).setValue(member);
                                                                        mDatabase.child("Users").child(LoginActivity.currentUser.getUid()).child("myCircles")
                                                                                .child(key).setValue(circle);

                                                                        // Makes the new circle the active one and turns
                                                                        // tracking on for it. The tracking key reads
                                                                        // activeCircle back, which is the key just written.
                                                                        Prefs.with(context).write("activeCircle", key);
                                                                        Prefs.with(context).write("activeCircleName", circle.name);
                                                                        Prefs.with(context).writeBoolean("locationTrackingEnabledFor" + Prefs.with(context).read("activeCircle"), true);

                                                                        // Reload adapter
                                                                        circles.clear();
                                                                        // getCircles only appends, so both lists are emptied
                                                                        // first; otherwise every existing circle would be
                                                                        // listed twice.
                                                                        adminStatuses.clear();
                                                                        getCircles();

                                                                        // Dismissed only after the writes are queued; if
                                                                        // anything above throws, the dialog stays open.
                                                                        alertD.dismiss();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                                                    Log.e(TAG, "onCancelled: get users error");
                                                                }
                                                            });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                    dialog_circlesave_cancel_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alertD.dismiss();
                                        }
                                    });

                                    try {
                                        // Skips showing when the activity is finishing, since this
                                        // read may return after the user has left.
                                        if (!isFinishing()) {
                                            alertD.setView(promptView);
                                            alertD.show();
                                        }
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Log.e(TAG, "onCancelled: get users error");
                            }
                        });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads on every return, as onPause empties the lists; the loading dialog shown in
        // onCreate is hidden by its callbacks.
        getCircles();
    }

    @Override
    protected void onPause() {
        // Clearing here pairs with the reload in onResume, so each return lists every circle once.
        if (!circles.isEmpty() || !adminStatuses.isEmpty()) {
            circles.clear();
            adminStatuses.clear();
        }

        super.onPause();
    }

    /**
     * Reads myCircles once and appends each circle with its admin flag, so callers must empty both
     * lists first. Children that convert to null are skipped in both lists, which keeps them the
     * same length. It then switches the empty-state views, hides the loading dialog and sets a new
     * adapter over the same lists.
     */
    private void getCircles() {
        mDatabase.child("Users").child(LoginActivity.currentUser.getUid()).child("myCircles")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (DataSnapshot ds: dataSnapshot.getChildren()) {
                            Circle circle = ds.getValue(Circle.class);

                            if (circle != null) {
                                if (circle.generatedBy.equals(LoginActivity.currentUser.getUid())) {
                                    adminStatuses.add(true);
                                } else {
                                    adminStatuses.add(false);
                                }

                                circles.add(circle);
                            }
                        }

                        // The empty-state picture and messages show only when the user has no
                        // circles.
                        if (circles.size() != 0) {
                            hideBackground();
                        } else {
                            showBackground();
                        }

                        hidepDialog();

                        CirclesAdapter adapter = new CirclesAdapter(context, circles, adminStatuses);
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

    /**
     * Both helpers act on the static views from the latest onCreate.
     */
    private static void showBackground() {
        circles_background_image.setVisibility(View.VISIBLE);
        tv_circles_empty_topmessage.setVisibility(View.VISIBLE);
        tv_circles_empty_bottommessage.setVisibility(View.VISIBLE);
    }

    private static void hideBackground() {
        circles_background_image.setVisibility(View.GONE);
        tv_circles_empty_topmessage.setVisibility(View.GONE);
        tv_circles_empty_bottommessage.setVisibility(View.GONE);
    }

    /**
     * Asks for confirmation, then removes the circle at position from each member's myCircles and
     * deletes Circles/<id> itself. Member uids come from the circle's users node. position indexes
     * circles, and it is read again inside the callback once the read returns.
     */
    public static void deleteCircle(final int position) {
        // Don't want to crash when we are trying get info about an empty array list.
        if (circles.size() == 0) {
            return;
        }

        new android.app.AlertDialog.Builder(staticContext)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(staticContext.getResources().getString(R.string.circles_delete_circle))

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Each key under the circle's users node is a member's uid.
                        mDatabase.child("Circles").child(circles.get(position).id).child("users")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        try {
                                            for (DataSnapshot userList : dataSnapshot.getChildren()) {

                                                String userId = userList.getKey();

                                                if (userId != null) {
                                                    mDatabase.child("Users").child(userId).child("myCircles").child(circles.get(position).id).removeValue();
                                                }
                                            }

                                            // circles.remove comes after every database call,
                                            // because each of them reads the id through
                                            // circles.get(position).
                                            mDatabase.child("Circles").child(circles.get(position).id).removeValue();

                                            circles.remove(position);
                                            // Guarded so a shorter adminStatuses list does not
                                            // throw here.
                                            if (position < adminStatuses.size()) {
                                                adminStatuses.remove(position);
                                            }

                                            if (circles.size() == 0) {
                                                showBackground();
                                            } else {
                                                hideBackground();
                                            }

                                            // A new adapter over the edited lists redraws the
                                            // rows.
                                            CirclesAdapter adapter = new CirclesAdapter(staticContext, circles, adminStatuses);
                                            listView.setAdapter(adapter);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        // On a failed read nothing is deleted and the lists stay
                                        // as they were.
                                        Utils.errorOccured(staticContext);
                                    }
                                });
                    }}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Sets the message and shows the dialog only when it is hidden. A missing string id is logged
     * to Crashlytics instead of thrown, and the dialog then stays hidden.
     */
    private void showpDialog(int translationKey) {
        if (!pDialog.isShowing()) {
            try {
                pDialog.setMessage(getResources().getString(translationKey));
                pDialog.show();
            } catch (Resources.NotFoundException e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Dismisses only a showing dialog; a failure is logged rather than thrown.
     */
    private void hidepDialog() {
        if (pDialog.isShowing()) {
            try {
                pDialog.dismiss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }
}
