/*
 * Runs Store.refresh on its own thread for each JOB_SYNC run and reports completion.
 */
package fr.ixtedor.budget;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Tâche périodique : rafraîchit le budget dans un thread à part.
 */
public class SyncJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                Store.I.refresh(getApplicationContext());
            } catch (Exception ignored) {
            }
            jobFinished(params, false);
        }, "ixtedor-budget-sync").start();
        // true: the work continues on the thread, which calls jobFinished without asking for a
        // reschedule.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true; // replanifier la tâche
    }
}
