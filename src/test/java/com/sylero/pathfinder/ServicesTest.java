/*
 * Checks two background services. A token refresh must copy the instance-id token into the token
 * preference. The job service must be the single service this package registers for the
 * dispatcher's execute action, and it must return false from both job callbacks.
 */
package com.sylero.pathfinder;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.firebase.jobdispatcher.JobParameters;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sylero.pathfinder.service.MyFirebaseInstanceIDService;
import com.sylero.pathfinder.service.MyJobService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServicesTest extends AppTest {

    @Test
    public void aRefreshedTokenIsStoredAsToken() {
        // No token has been stored yet, so the preference reads as the empty string.
        assertEquals("", prefs().read("token"));
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs().read("token"));
    }

    @Test
    public void theJobServiceIsRegisteredForTheDispatcherAndEndsItsJobs() {
        // Limited to this package, so exactly one matching service is expected and it must be
        // MyJobService.
        Intent execute = new Intent("com.firebase.jobdispatcher.ACTION_EXECUTE").setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(execute, 0);
        assertEquals(1, found.size());
        assertEquals(MyJobService.class.getName(), found.get(0).serviceInfo.name);

        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        // JobParameters has a single method, so a lambda returning the tag job is enough to call
        // the callbacks.
        JobParameters job = () -> "job";
        assertFalse(service.onStartJob(job));
        assertFalse(service.onStopJob(job));
    }
}
