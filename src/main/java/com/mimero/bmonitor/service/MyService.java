package com.mimero.bmonitor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Runs while MainActivity lives. Each start hands KeepLiveWork to WorkManager, which starts
 * ToolJobService, whose job 27 then schedules itself again.
 */
public class MyService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WorkManager.getInstance(getApplicationContext())
                .enqueue(new OneTimeWorkRequest.Builder(KeepLiveWork.class).build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
