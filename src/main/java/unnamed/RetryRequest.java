/*
 * Pairs a BoltDeviceState2 with a retry count and a force-retry flag, each set once in the
 * constructor.
 */
package unnamed;

public class RetryRequest {
    private BoltDeviceState2 request;
    private int retryCount;
    private boolean forceRetry;

    public RetryRequest (BoltDeviceState2 request, int retryCount, boolean forceRetry) {
        this.request = request;
        this.retryCount = retryCount;
        this.forceRetry = forceRetry;
    }
}
