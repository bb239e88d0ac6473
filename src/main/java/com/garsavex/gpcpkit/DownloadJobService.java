package com.garsavex.gpcpkit;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The job FileManager schedules for its current download; the job has no extras, so the URL,
 * identifier, index and receiver are FileManager's current ones.
 */
public class DownloadJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        FileManager fileManager = FileManager.instance;
        DownloadService.download(fileManager.getCurrentUrl(), fileManager.getCurrentIdentifier(),
                fileManager.getCurrentIndex(), fileManager.getReceiver(), new Runnable() {
                    @Override
                    public void run() {
                        jobFinished(params, false);
                    }
                });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
