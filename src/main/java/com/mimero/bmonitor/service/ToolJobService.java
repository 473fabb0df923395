/*
 * Keeps a job with id 27 rescheduled through JobScheduler on Android O and newer. Each run, or
 * each start of the service, schedules the next run of this same service.
 */
package com.mimero.bmonitor.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class ToolJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        //判断版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("TTTT", ": start job");
            //JobScheduler 用于当满足特定条件时执行任务
            JobScheduler jobScheduler = (JobScheduler) this.getSystemService(
                    android.content.Context.JOB_SCHEDULER_SERVICE);
            // JobInfo.Builder封装了JobScheduler的调度参数，例如设置条件，触发器等
            JobInfo.Builder builder =
                    null;
            // On these versions the job is a one-shot run after at least one second, persisted
            // across reboots; each run schedules the next one, which forms a chain.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder = new JobInfo.Builder(27, new ComponentName(
                        this.getPackageName(), ToolJobService.class.getName()))
                        .setMinimumLatency(1 * 1000).setPersisted(true);
            } else {
                builder = new JobInfo.Builder(27, new ComponentName(
                        this.getPackageName(), ToolJobService.class.getName()))
                        .setPeriodic(1 * 1000).setPersisted(true);
            }
            // Scheduling with an id already in use replaces the pending job, so there is never
            // more than one job 27.
            jobScheduler.schedule(builder.build());
        }
        // False tells the system the job has no work still running.
        return false;
    }

    // KeepLiveWork starts this service; that start schedules job 27 the first time.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStartJob(null);
        // The job is rescheduled on each start; START_NOT_STICKY stops the system from recreating
        // the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False means a stopped job is not retried; the next run comes from the job the last start
        // scheduled.
        return false;
    }
}
