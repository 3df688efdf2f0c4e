/*
 * Records the result of one BoltDeviceState2 attempt: success flag and retry count.
 */
package unnamed;

public class RequestOutcome {
    private boolean success;
    private BoltDeviceState2 request;
    private int retryCount;

    /**
     * The boxed Boolean is unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public RequestOutcome (BoltDeviceState2 request, Boolean isSuccess, int retryCount) {
        this.success = isSuccess;
        this.request = request;
        this.retryCount = retryCount;
    }

    public boolean isSuccess() {
        return success;
    }

    public BoltDeviceState2 getRequest() {
        return request;
    }
}
