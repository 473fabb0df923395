/*
 * Background work that starts ToolJobService each time it runs and always reports success. How
 * often it runs depends on how it is enqueued.
 */
package com.mimero.bmonitor.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class KeepLiveWork extends Worker {

public KeepLiveWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        }

@Override
public Result doWork() {
        Log.e("KeepLive", "doWork: " );

        Intent service = new Intent(getApplicationContext(), ToolJobService.class);
        getApplicationContext().startService(service);
        return Result.success();
        }
        }
