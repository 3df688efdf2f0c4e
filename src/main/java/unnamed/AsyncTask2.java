/*
 * Task that starts itself, in contrast to being handed to an executor by its caller.
 */
package unnamed;

public interface AsyncTask2 extends Task {

    void execute();

}
