/*
 * Bus event carrying the retry level posted by OadRetryUseCase.
 */
package unnamed;

public class RetryStateEvent {
    private int state;

    public RetryStateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
