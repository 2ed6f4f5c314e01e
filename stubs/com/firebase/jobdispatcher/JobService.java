package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase JobDispatcher's job service, which no registry serves: an ACTION_EXECUTE
 * intent runs the job, and the service stops when the job says it is done.
 */
public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            boolean moreWork = onStartJob(new JobParameters() {
            });
            if (!moreWork) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Null here; the library's service returns a binder that runs jobs.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
