/*
 * Profile editor that loads Users/<uid> once to prefill the name field. On save it writes the
 * trimmed name and the stored push token as separate child values, records the name and a
 * profileCreated flag in prefs, and closes. Saving does not wait for the load, so it also works
 * when the read fails or has not returned.
 */
package com.sylero.pathfinder;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sylero.pathfinder.location.User;
import com.sylero.pathfinder.utils.Utils;

import es.dmoral.prefs.Prefs;

/**
 * Creates or edits the user's name under Users/<uid>; an empty name is refused.
 */
public class FamilyTrackerProfileActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    private final Context context = this;
    /**
     * Points at Users/<uid> for the user signed in when the screen opened; onCreate needs
     * LoginActivity.currentUser to be set.
     */
    private DatabaseReference userRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Prefs.with(context).contains("locale")) {
            Utils.forceCustomLocale(context, Prefs.with(context).read("locale", ""));
        }
        setTitle(getResources().getString(R.string.profile_title));
        setContentView(R.layout.activity_family_tracker_profile);

        userRef = FirebaseDatabase.getInstance().getReference()
                .child("Users").child(LoginActivity.currentUser.getUid());
        final EditText nameInput = findViewById(R.id.et_family_tracker_profile_name);
        Button saveButton = findViewById(R.id.btn_family_tracker_profile_save);

        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                // A missing node or a profile with no name leaves the field as the layout has it.
                if (user != null && user.fullName != null) {
                    nameInput.setText(user.fullName);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "onCancelled: get user error");
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed before the check, so "  " is refused just like "".
                final String name = nameInput.getText().toString().trim();
                if (name.equals("")) {
                    Toast.makeText(context, getResources().getString(R.string.error_empty_string), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Users/<uid> also holds myCircles, so the User's fields are written one by one
                // instead of replacing the node; photoUrl is left as stored.
                userRef.child("fullName").setValue(name);
                // The token is taken from the "token" pref as it stands at save time.
                userRef.child("pushToken").setValue(Prefs.with(context).read("token"));
                // Prefs are written right after the database calls are issued, without waiting for
                // them to complete.
                Prefs.with(context).write("username", name);
                Prefs.with(context).writeBoolean("profileCreated", true);
                finish();
            }
        });
    }
}
