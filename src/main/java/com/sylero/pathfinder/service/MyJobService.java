/*
 * Job service for the dispatcher that only logs when a scheduled job starts.
 */
package com.sylero.pathfinder.service;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Service which is executed by the JobDispatcher
 */
public class MyJobService extends JobService {

    private static final String TAG = "MyJobService";

    public MyJobService() {
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job");
        // Returning false reports the job as already finished, so no work stays running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to reschedule a stopped job.
        return false;
    }
}
