/*
 * Checks that WorkerResultTask passes an inner result that has already finished into a
 * ConstraintTrackingWorker's own future. When the worker has first been told that its constraints
 * are unmet, the future gets retry instead of that result.
 */
package androidx.work.impl.workers;

import static org.junit.Assert.assertEquals;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WorkerResultTaskTest {

    ConstraintTrackingWorker worker() {
        // Builds a worker with a random id, empty input, no tags and a run attempt count of 1,
        // with Runnable::run as the executor so any work runs on the calling thread.
        return new ConstraintTrackingWorker(RuntimeEnvironment.getApplication(), new WorkerParameters(UUID.randomUUID(),
                Data.EMPTY, Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 1, Runnable::run,
                null, WorkerFactory.getDefaultWorkerFactory(), null, null));
    }

    @Test
    public void completesWithTheInnerWorkOrRetriesWhenConstraintsAreUnmet() throws Exception {
        // The inner future is completed before the task runs, so run() can pass its result on
        // straight away.
        SettableFuture<ListenableWorker.Result> inner = SettableFuture.create();
        inner.set(ListenableWorker.Result.success());

        ConstraintTrackingWorker met = worker();
        new WorkerResultTask(met, inner).run();
        assertEquals(ListenableWorker.Result.success(), met.mFuture.get());

        ConstraintTrackingWorker unmet = worker();
        // Marks the worker's constraints as unmet before the task runs; the same successful inner
        // future must now turn into retry.
        unmet.onAllConstraintsNotMet(Collections.<String>emptyList());
        new WorkerResultTask(unmet, inner).run();
        assertEquals(ListenableWorker.Result.retry(), unmet.mFuture.get());
    }
}
