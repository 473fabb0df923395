package work;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import future.ResultFuture;

public class WorkerResultTask implements Runnable {

    public final ConstraintTrackingWorker worker;

    public final ResultFuture completer;

    public WorkerResultTask(ConstraintTrackingWorker worker, ResultFuture completer) {
        super();
        this.worker = worker;
        this.completer = completer;
    }

    @Override
    public void run() {
        {
            ConstraintTrackingWorker object = this.worker;
            ResultFuture completer = this.completer;
            // h is read and acted on under object.g, so threads holding that lock cannot change h
            // in between. When h is set, completer never reaches i.l.
            synchronized (object.g) {
                if (object.h) {
                    object.m();
                }
                else {
                    object.i.l(completer);
                }
            }
        }

    }
}
