/*
 * Enqueues one run of myWorker through the application's WorkManager and polls its state until it
 * succeeds or 30 seconds pass. It then checks that the first message logged under the WORK tag
 * equals the app name string.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 23: WorkManager (initialised from the manifest at the app's start) runs myWorker to success. */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    @Test
    public void workManagerRunsMyWorker() throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        OneTimeWorkRequest request = OneTimeWorkRequest.from(myWorker.class);
        // getResult().get() blocks until the enqueue operation completes, so the first state query
        // already finds the request.
        workManager.enqueue(request).getResult().get();
        assertTrue(AppHost.idleUntil(() -> state(workManager, request) == WorkInfo.State.SUCCEEDED, 30000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mds_app_name),
                ShadowLog.getLogsForTag("WORK").get(0).msg);
    }

    private static WorkInfo.State state(WorkManager workManager, OneTimeWorkRequest request) {
        try {
            // get() blocks on the returned future. Checked exceptions are rethrown as
            // IllegalStateException so the method can be called inside the idleUntil lambda.
            return workManager.getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
