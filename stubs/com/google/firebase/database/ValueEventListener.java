// Replacement of the Firebase Realtime Database for this build (see FirebaseDatabase): the callback
// of a single-value read.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
