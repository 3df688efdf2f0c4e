/*
 * Fetches email, user id and a third-party field from users/info without sending a body. copyFrom
 * copies the three parsed values onto this request.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfoRequest extends BaseRequest<UserInfoRequest> {
    @Expose
    @SerializedName("email")
    public String email;

    @Expose
    @SerializedName("user_id")
    public String userId;

    @Expose
    @SerializedName("third_party")
    public String thirdParty;

    public UserInfoRequest(Callback<UserInfoRequest> callback) {
        super(null, "users/info", null, callback);
    }

    @Override
    protected void copyFrom(Object o) {
        UserInfoRequest other = (UserInfoRequest) o;
        this.email = other.email;
        this.userId = other.userId;
        this.thirdParty = other.thirdParty;
    }
}
