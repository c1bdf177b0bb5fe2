/*
 * Keeps one periodic background job, JOB_SYNC, in line with the background-sync preference and the
 * presence of a token. apply() schedules it when both hold and cancels it otherwise, and reset()
 * forces a fresh schedule.
 */
package fr.ixtedor.budget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/**
 * Synchro périodique en arrière-plan via JobScheduler.
 */
final class Sync {

    private Sync() {
    }

    static final int JOB_SYNC = 1;

    static void apply(Context context) {
        Prefs prefs = new Prefs(context);
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null)
            return;
        // Turning sync off or logging out cancels the job.
        if (!prefs.backgroundSync() || !prefs.hasToken()) {
            js.cancel(JOB_SYNC);
            return;
        }
        // A pending job is left alone, so repeated apply() calls do not restart its period;
        // reset() cancels first so that changed settings take effect.
        if (js.getPendingJob(JOB_SYNC) != null)
            return;
        // Toutes les 6 h, avec 2 h de souplesse.
        js.schedule(new JobInfo.Builder(JOB_SYNC,
                new ComponentName(context, SyncJobService.class))
                .setPeriodic(6 * 60 * 60_000L, 2 * 60 * 60_000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }

    /**
     * Annule la tâche persistée puis la reprogramme avec les réglages actuels.
     */
    static void reset(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null)
            js.cancel(JOB_SYNC);
        apply(context);
    }
}
