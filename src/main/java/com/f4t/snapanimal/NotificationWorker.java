/*
 * A WorkManager worker whose doWork returns Result.success() at once; it holds no state of its
 * own.
 */
package com.f4t.snapanimal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NotificationWorker extends Worker {

    public NotificationWorker(
            @NonNull Context context,
            @NonNull  WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {

        // Indicate whether the task finished successfully with the Result
        return Result.success();
    }


}
