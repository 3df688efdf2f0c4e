/*
 * Sends a new password, its confirmation and a reset token to passwords/reset_password. The three
 * exposed fields carry the same names as the body keys, and copyFrom copies whatever Gson parsed
 * for them from the reply.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class ResetPasswordRequest extends BaseRequest<ResetPasswordRequest> {
    @SerializedName("new_password")
    @Expose
    public String newPassword;

    @SerializedName("confirm_password")
    @Expose
    public String confirmPassword;

    @SerializedName("token")
    @Expose
    public String token;

    public ResetPasswordRequest(JSONObject obj, Callback<ResetPasswordRequest> callback) {
        super(obj, "passwords/reset_password", null, callback);
    }

    @Override
    protected void copyFrom(Object o) {
        ResetPasswordRequest other = (ResetPasswordRequest) o;
        this.token = other.token;
        this.newPassword = other.newPassword;
        this.confirmPassword = other.confirmPassword;
    }
}
