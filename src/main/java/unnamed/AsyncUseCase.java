/*
 * Base for use cases: execute submits the object's own run method to the shared TaskExecutor pool,
 * and runInBackground submits any other Runnable to it.
 */
package unnamed;

public abstract class AsyncUseCase implements AsyncTask2 {
    protected final TaskExecutor taskExecutor = TaskExecutor.getInstance();

    @Override
    public void execute() {
        runInBackground(this);
    }

    public void runInBackground(Runnable task) {
        taskExecutor.execute(task);
    }

    @Override
    public void run() {

    }

}
