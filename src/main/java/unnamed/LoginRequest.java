/*
 * Sends login credentials to users/login. Gson reads auth_token and type from the reply, and
 * copyFrom copies them from the parsed instance onto this request.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class LoginRequest extends BaseRequest<LoginRequest> {
    @Expose
    @SerializedName("auth_token")
    public String authToken;

    @Expose
    @SerializedName("type")
    public String type;

    public LoginRequest(JSONObject obj, Callback<LoginRequest> callback) {
        super(obj, "users/login", null, callback);
    }

    @Override
    protected void copyFrom(Object o) {
        LoginRequest other = (LoginRequest) o;
        this.authToken = other.authToken;
        this.type = other.type;
    }
}
