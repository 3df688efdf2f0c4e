/*
 * Connects an account through a third-party service at users/connect_third_party, with the service
 * chosen by a params entry; only a facebook factory is built here. Gson reads auth_token and type
 * from the reply, and copyFrom copies them onto this request.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Properties;

import org.json.JSONObject;

public class ThirdPartyLoginRequest extends BaseRequest<ThirdPartyLoginRequest> {
    @SerializedName("auth_token")
    @Expose
    public String authToken;

    @SerializedName("type")
    @Expose
    public String type;

    /**
     * Sets service=facebook in the params; the JSON body is passed through unchanged.
     */
    public static ThirdPartyLoginRequest connectFacebook(JSONObject obj, Callback<ThirdPartyLoginRequest> callback) {
        Properties params = new Properties();
        params.put("service", "facebook");
        ThirdPartyLoginRequest req = new ThirdPartyLoginRequest(obj, "users/connect_third_party", params, callback);
        return req;
    }

    public ThirdPartyLoginRequest(JSONObject obj, String fragment, Properties params, Callback<ThirdPartyLoginRequest> callback) {
        super(obj, fragment, params, callback);
    }

    @Override
    protected void copyFrom(Object o) {
        ThirdPartyLoginRequest other = (ThirdPartyLoginRequest) o;
        this.authToken = other.authToken;
        this.type = other.type;
    }
}
