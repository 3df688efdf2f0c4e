/*
 * Posts an OAD log to home/oad/insert; no reply fields are kept, so copyFrom is empty.
 */
package unnamed;

import org.json.JSONObject;

public class OadLogRequest extends BaseRequest<OadLogRequest> {
    public OadLogRequest(JSONObject obj, Callback<OadLogRequest> callback) {
        super(obj, "home/oad/insert", null, callback);
    }

    @Override
    protected void copyFrom(Object o) {

    }
}
