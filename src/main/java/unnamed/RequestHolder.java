/*
 * Wraps a single BoltDeviceState2, set at construction and returned by getRequest.
 */
package unnamed;

public class RequestHolder {
    private BoltDeviceState2 request;

    public RequestHolder(BoltDeviceState2 request) {
        this.request = request;
    }

    public BoltDeviceState2 getRequest() {
        return request;
    }
}
