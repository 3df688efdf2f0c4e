/*
 * Builds requests for the home/bulb endpoints and holds their parsed replies. Static factories fix
 * the URL fragment and pass the caller's JSON on, and copyFrom moves the three Gson-exposed lists
 * from a parsed instance onto this one.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evlaria.home.models.Bulb;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class BulbRequest extends BaseRequest<BulbRequest> {
    @SerializedName("bulb_list")
    @Expose
    public List<Bulb> bulbList;

    @SerializedName("status_list")
    @Expose
    public List<Bulb> statusList;

    @SerializedName("id_list")
    @Expose
    public List<String> idList;

    public BulbRequest(JSONObject obj, final String urlFragment, Properties props, final Callback<BulbRequest> callback) {
        super(obj, urlFragment, props, callback);
    }

    public static BulbRequest update(JSONObject obj, Callback<BulbRequest> callback) {
        BulbRequest req = new BulbRequest(obj, "home/bulb/update", null, callback);
        return req;
    }

    public static BulbRequest unlink(JSONObject obj, Callback<BulbRequest> callback) {
        BulbRequest req = new BulbRequest(obj, "home/bulb/unlink", null, callback);
        return req;
    }

    public static BulbRequest batchLink(JSONObject obj, Callback<BulbRequest> callback) {
        BulbRequest req = new BulbRequest(obj, "home/bulb/batch_link", null, callback);
        return req;
    }

    public static BulbRequest list(Callback<BulbRequest> callback) {
        BulbRequest req = new BulbRequest(null, "home/bulb/list", null, callback);
        return req;
    }

    /**
     * Puts the ids into the query string: ["a1","b2"] gives
     * home/bulb/batch_check_status?uuid_list[]=a1&uuid_list[]=b2, and an empty array leaves the
     * bare path. No JSON object is passed.
     */
    public static BulbRequest batchCheckStatus(String[] macs, Callback<BulbRequest> callback) {
        StringBuilder sb = new StringBuilder("home/bulb/batch_check_status");
        for (int i = 0; i < macs.length; i++) {
            String mac = macs[i];
            if ( i == 0 ) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append("uuid_list[]=").append(mac);
        }
        BulbRequest req = new BulbRequest(null, sb.toString(), null, callback);
        return req;
    }

    @Override
    protected void copyFrom(Object o) {
        BulbRequest other = (BulbRequest) o;
        this.bulbList = other.bulbList;
        this.idList = other.idList;
        this.statusList = other.statusList;
    }
}
