package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs a task's work on a worker thread and hands its result to the main thread. */
public class TaskRunner {

    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "TaskRunner");
        thread.setDaemon(true);
        return thread;
    });

    public abstract static class Task {
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    public abstract static class BackgroundTask<R> extends Task {
        public abstract R doInBackground();

        public abstract void onPostExecute(R result);
    }

    public static <R> void execute(BackgroundTask<R> task) {
        if (task == null) {
            return;
        }
        executor.execute(() -> {
            if (task.isCancelled()) {
                return;
            }
            R result = task.doInBackground();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!task.isCancelled()) {
                    task.onPostExecute(result);
                }
            });
        });
    }
}
