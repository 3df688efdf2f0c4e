/*
 * Builds room requests under home/room, with one factory per action fixing the URL fragment. Gson
 * fills id and room_list from the reply, and copyFrom copies those two. The room field is set by
 * the caller and is never parsed.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evlaria.home.models.Room;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class RoomRequest extends BaseRequest<RoomRequest> {
    @Expose
    @SerializedName("id")
    public String roomId;
    @Expose
    @SerializedName("room_list")
    public List<Room> roomList;

    /**
     * Not exposed to Gson and not copied in copyFrom, so it keeps the Room the caller attached.
     */
    public Room room;

    public RoomRequest(JSONObject obj, String fragment, Properties params, final Callback<RoomRequest> callback) {
        super(obj, fragment, params, callback);
    }

    public static RoomRequest create(JSONObject obj, Callback<RoomRequest> callback) {
        RoomRequest req = new RoomRequest(obj, "home/room/create", null, callback);
        return req;
    }

    public static RoomRequest update(JSONObject obj, Callback<RoomRequest> callback) {
        RoomRequest req = new RoomRequest(obj, "home/room/update", null, callback);
        return req;
    }

    public static RoomRequest delete(JSONObject obj, Callback<RoomRequest> callback) {
        RoomRequest req = new RoomRequest(obj, "home/room/delete", null, callback);
        // Method code 1 replaces the one BaseRequest sets; the other factories here leave it
        // unchanged.
        req.setMethod(1);
        return req;
    }

    public static RoomRequest list(Callback<RoomRequest> callback) {
        RoomRequest req = new RoomRequest(null, "home/room/list", null, callback);
        return req;
    }

    public static RoomRequest batchMoveBulb(JSONObject obj, Callback<RoomRequest> callback) {
        RoomRequest req = new RoomRequest(obj, "home/room/batch_move_bulb", null, callback);
        return req;
    }

    public static RoomRequest moveBulb(JSONObject obj, Callback<RoomRequest> callback) {
        RoomRequest req = new RoomRequest(obj, "home/room/move_bulb", null, callback);
        return req;
    }

    @Override
    protected void copyFrom(Object o) {
        RoomRequest other = (RoomRequest) o;
        this.roomList = other.roomList;
        this.roomId = other.roomId;
    }
}
