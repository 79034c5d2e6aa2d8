// Stand-in for the carrier's SDK, which can't be had (see README).
package unnamed;

public class TaskExecutor {

    /** Runs the task off the caller's thread. */
    public void execute(Runnable task) {
        new Thread(task, "ct-task").start();
    }
}
