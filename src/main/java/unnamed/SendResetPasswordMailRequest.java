/*
 * Sends an email address to passwords/send_reset_password_mail, with a fixed app_id query
 * parameter in the fragment. copyFrom keeps the email field that Gson parses from the reply.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class SendResetPasswordMailRequest extends BaseRequest<SendResetPasswordMailRequest> {
    @SerializedName("email")
    @Expose
    public String email;

    public SendResetPasswordMailRequest(JSONObject obj, Callback<SendResetPasswordMailRequest> callback) {
        super(obj, "passwords/send_reset_password_mail?app_id=YOUR_APP_ID", null, callback);
    }

    @Override
    protected void copyFrom(Object o) {
        SendResetPasswordMailRequest other = (SendResetPasswordMailRequest) o;
        this.email = other.email;
    }
}
