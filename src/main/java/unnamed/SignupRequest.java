/*
 * Sends new-account credentials to users/signup. The reply is read the same way as a login reply,
 * with auth_token and type copied over in copyFrom.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class SignupRequest extends BaseRequest<SignupRequest> {
    @Expose
    @SerializedName("auth_token")
    public String authToken;

    @Expose
    @SerializedName("type")
    public String type;


    public SignupRequest(JSONObject obj, Callback<SignupRequest> callback) {
        super(obj, "users/signup", null, callback);
    }

    @Override
    protected void copyFrom(Object o) {
        SignupRequest other = (SignupRequest) o;
        this.authToken = other.authToken;
        this.type = other.type;
    }
}
