/*
 * Saves the device's Firebase Instance ID token in local preferences each time Firebase reports a
 * refresh. onTokenRefresh fetches the current token and hands it to sendRegistrationToServer,
 * which only writes it locally.
 */
package com.sylero.pathfinder.service;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import es.dmoral.prefs.Prefs;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private final String TAG = this.getClass().getSimpleName();
    private final Context context;

    public MyFirebaseInstanceIDService() {
        // The service is itself a Context, so it serves as the context that Prefs needs.
        this.context = this;
    }


    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);
    }


    private void sendRegistrationToServer(String token) {
        // Each refresh overwrites the value stored earlier under the "token" key.
        Prefs.with(context).write("token", token);
    }


}
