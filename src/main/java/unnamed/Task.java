package unnamed;

/**
 * Base interface for tasks that can be posted to a worker thread.
 * Extends from the JDK's Runnable interface.
 */
public interface Task extends Runnable {

}
