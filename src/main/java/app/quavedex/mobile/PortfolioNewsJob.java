/*
 * Runs MarketFeed.refresh as a scheduled job on one background thread, reporting completion unless
 * stopping cancelled the task.
 */
package app.quavedex.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class PortfolioNewsJob extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Future<?> active;

    @Override public boolean onStartJob(JobParameters p) {
        // Returning false tells the system no work remains, so the job ends at once.
        if (!MarketFeed.enabled(this)) return false;
        active = worker.submit(() -> {
            try { MarketFeed.refresh(PortfolioNewsJob.this); }
            catch (Exception ignored) {}
            // An interrupt means cancel(true) or shutdownNow stopped the task, so jobFinished is
            // skipped.
            if (!Thread.currentThread().isInterrupted())
                jobFinished(p, false);
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters p) {
        if (active != null) active.cancel(true);
        // False asks the system not to reschedule.
        return false;
    }

    @Override public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }
}
