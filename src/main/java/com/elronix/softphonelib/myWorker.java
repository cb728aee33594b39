/*
 * A WorkManager task that logs the app name, read through the application context, and reports
 * success.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class myWorker extends Worker {

    public myWorker( Context context, WorkerParameters params)
    {
        super(context, params);
    }


    public Result doWork()
    {
        Log.e("WORK", SoftPhoneApplication.getAppContext().getString(R.string.mds_app_name));
       return Result.success();
    }
}
