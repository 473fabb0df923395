package androidx.work.impl.workers;

import androidx.work.ListenableWorker;

import com.google.common.util.concurrent.ListenableFuture;

public class WorkerResultTask implements Runnable {

    public final ConstraintTrackingWorker worker;

    public final ListenableFuture<ListenableWorker.Result> completer;

    public WorkerResultTask(ConstraintTrackingWorker worker, ListenableFuture<ListenableWorker.Result> completer) {
        super();
        this.worker = worker;
        this.completer = completer;
    }

    @Override
    public void run() {
        {
            ConstraintTrackingWorker object = this.worker;
            ListenableFuture<ListenableWorker.Result> completer = this.completer;
            // mAreConstraintsUnmet is read and acted on under mLock, so threads holding that lock
            // cannot change it in between. When it is set, completer never reaches mFuture.
            synchronized (object.mLock) {
                if (object.mAreConstraintsUnmet) {
                    object.setFutureRetry();
                }
                else {
                    object.mFuture.setFuture(completer);
                }
            }
        }

    }
}
