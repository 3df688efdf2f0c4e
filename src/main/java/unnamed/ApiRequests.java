/*
 * Gathers static helpers that turn model objects and plain arguments into JSON bodies and fire the
 * matching request classes, in one nested class each for sync and firmware work, home data
 * (scenes, rooms, bulbs) and account actions. Each method builds a JSONObject, often nesting the
 * payload under a key such as "scene", "room" or "log". It hands that object and the caller's
 * callback to a request factory or constructor and calls execute, so results come back only
 * through the callback. Model objects are serialised with AndroidUtils.gson and reparsed as
 * org.json objects before wrapping. A JSONException is printed: where the try also covers execute
 * nothing is sent, and where it covers only the puts the partly built body is still sent.
 */
package unnamed;

import android.os.Handler;

import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequests {
    // Callers also reach the groups through these fields; their methods are static.
    public static final AccountRequests client = new AccountRequests(), account = client, accounts = client;
    /**
     * Both names refer to the same HomeRequests object; its methods are static, so the object
     * holds no state and only serves as a handle.
     */
    public static final HomeRequests homeRequests = new HomeRequests(), home = homeRequests;
    /**
     * Same pattern as the line above, for the sync group.
     */
    public static final SyncRequests syncRequests = new SyncRequests(), INSTANCE = syncRequests;

    /**
     * Firmware lookups, start-up of the two background sync tasks, and upload of sync and OAD
     * logs.
     */
    public static class SyncRequests {
        /**
         * Asks for the latest firmware for device model "leo"; the parsed FirmwareRequest reaches
         * the callback.
         */
        public static void getFirmwareLeo(Callback<FirmwareRequest> callback) {
            FirmwareRequest.getLatestLeo(callback).execute();
        }

        /**
         * Same as getFirmwareLeo but with device model "leoA".
         */
        public static void getFirmwareLeoA(Callback<FirmwareRequest> callback) {
            FirmwareRequest.getLatestLeoA(callback).execute();
        }

        /**
         * Works on the single task returned by getInstance; the handler is passed in before start
         * is called.
         */
        public static void startPrimarySync(Handler handler) {
            PrimarySyncTask primarySync = PrimarySyncTask.getInstance();
            primarySync.setHandler(handler);
            primarySync.start();
        }

        /**
         * Same order as startPrimarySync, on the secondary task.
         */
        public static void startSecondarySync(Handler handler) {
            SecondarySyncTask secondarySync = SecondarySyncTask.getInstance();
            secondarySync.setHandler(handler);
            secondarySync.start();
        }

        /**
         * The report goes through Gson, is reparsed and nested under "log", giving a body of
         * {"log": {...report fields...}}. On a JSONException nothing is sent and the callback is
         * never called.
         */
        public static void pushSyncLog(ScanReport report, Callback<LogInsertRequest> callback) {
            AppLogger.debug("APIClient", "calling push sync log");
            try {
                JSONObject reportObj = new JSONObject(AndroidUtils.gson.toJson(report));
                JSONObject requestObj = new JSONObject();
                requestObj.put("log", reportObj);
                new LogInsertRequest(requestObj, callback).execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same wrapping as pushSyncLog, sent through OadLogRequest instead.
         */
        public static void pushOadLog(ReportRequest report, Callback<OadLogRequest> callback) {
            AppLogger.debug("APIClient", "calling push oad log");
            try {
                JSONObject reportObj = new JSONObject(AndroidUtils.gson.toJson(report));
                JSONObject requestObj = new JSONObject();
                requestObj.put("log", reportObj);
                new OadLogRequest(requestObj, callback).execute();
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scene, room and bulb calls. Create and update nest the payload under "scene" or "room", the
     * delete calls send only an id, and the bulb link and move calls use their own list keys.
     */
    public static class HomeRequests {
        public static void listScenes(Callback<SceneRequest> callback) {
            SceneRequest.list(callback).execute();
        }

        /**
         * The Scene is kept on the request so the callback can reach the object it was created
         * from. The body is also set explicitly to the same wrapped JSON that was passed to the
         * factory.
         */
        public static void createScene(Scene scene, Callback<SceneRequest> callback) {
            try {
                String json = AndroidUtils.gson.toJson(scene);
                JSONObject sceneObj = new JSONObject(json);
                JSONObject requestObj = new JSONObject();
                requestObj.put("scene", sceneObj);
                SceneRequest sceneRequest = SceneRequest.create(requestObj, callback);
                sceneRequest.scene = scene;
                sceneRequest.setBody(requestObj.toString());
                sceneRequest.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds {"scene": {"id": serverId, "background_pic": image}} for the factory, but sets
         * the body to the inner object without the "scene" key. A null image leaves
         * "background_pic" out, because JSONObject.put with null removes the key.
         */
        public static void uploadSceneImage(Scene scene, Callback<SceneRequest> callback) {
            try {
                JSONObject container = new JSONObject();
                JSONObject imageObj = new JSONObject();
                imageObj.put("id", scene.getServerId());
                imageObj.put("background_pic", scene.getBackgroundImage());
                container.put("scene", imageObj);
                SceneRequest request = SceneRequest.uploadImage(container, callback);
                request.scene = scene;
                request.setBody(imageObj.toString());
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends {"id": sceneId}; SceneRequest.delete also changes the request method.
         */
        public static void deleteScene(String sceneId, Callback<SceneRequest> callback) {
            try {
                JSONObject sceneObj = new JSONObject();
                sceneObj.put("id", sceneId);
                SceneRequest request = SceneRequest.delete(sceneObj, callback);
                request.setBody(sceneObj.toString());
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The map goes through Gson, so its keys become JSON field names as given: {"id": "s1",
         * "name": "Reading"} is sent as {"scene": {"id": "s1", "name": "Reading"}}.
         */
        public static void updateScene(Map<String, Object> fields, Callback<SceneRequest> callback) {
            try {
                String fieldsJson = AndroidUtils.gson.toJson(fields);
                JSONObject sceneObj = new JSONObject(fieldsJson);
                JSONObject requestObj = new JSONObject();
                requestObj.put("scene", sceneObj);
                SceneRequest request = SceneRequest.update(requestObj, callback);
                request.setBody(requestObj.toString());
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static void listRooms(Callback<RoomRequest> callback) {
            RoomRequest.list(callback).execute();
        }

        /**
         * Same shape as createScene: a body of {"room": {...}}, with the Room kept on the request.
         */
        public static void createRoom(Room room, Callback<RoomRequest> callback) {
            try {
                String json = AndroidUtils.gson.toJson(room);
                JSONObject roomObj = new JSONObject(json);
                JSONObject requestObj = new JSONObject();
                requestObj.put("room", roomObj);
                RoomRequest roomRequest = RoomRequest.create(requestObj, callback);
                roomRequest.room = room;
                roomRequest.setBody(requestObj.toString());
                roomRequest.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        /**
         * Mirrors deleteScene with the room factory, which also changes the method.
         */
        public static void deleteRoom(String roomId, Callback<RoomRequest> callback) {
            try {
                JSONObject roomObj = new JSONObject();
                roomObj.put("id", roomId);
                RoomRequest request = RoomRequest.delete(roomObj, callback);
                request.setBody(roomObj.toString());
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same as updateScene, under the "room" key.
         */
        public static void updateRoom(Map<String, Object> fields, Callback<RoomRequest> callback) {
            try {
                String fieldsJson = AndroidUtils.gson.toJson(fields);
                JSONObject roomObj = new JSONObject(fieldsJson);
                JSONObject requestObj = new JSONObject();
                requestObj.put("room", roomObj);
                RoomRequest request = RoomRequest.update(requestObj, callback);
                request.setBody(requestObj.toString());
                request.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static void listBulbs(Callback<BulbRequest> callback) {
            BulbRequest.list(callback).execute();
        }

        /**
         * Sends {"uuid_info_list": [{"uuid": serial, "firmware": version}, ...]} with one entry
         * per bulb, leaving out "firmware" when the version is null or empty. An empty list sends
         * an empty array. No setBody call follows the factory here.
         */
        public static void batchLinkBulbs(List<Bulb> bulbs, Callback<BulbRequest> callback) {
            try {
                StringBuilder _sb = new StringBuilder("?");
                JSONArray uuidInfoListArray = new JSONArray();
                for (Bulb b : bulbs) {
                    JSONObject infoJson = new JSONObject();
                    infoJson.put("uuid", b.getSerialNumber());
                    if (StringUtils.isNotEmpty(b.getFwVersion())) {
                        infoJson.put("firmware", b.getFwVersion());
                    }
                    uuidInfoListArray.put(infoJson);
                }
                JSONObject body = new JSONObject();
                body.put("uuid_info_list", uuidInfoListArray);
                BulbRequest req = BulbRequest.batchLink(body, callback);
                req.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The ids travel in the query string built by BulbRequest.batchCheckStatus, not in a body.
         */
        public static void batchCheckStatus(String[] bulbIds, Callback<BulbRequest> callback) {
            BulbRequest req = BulbRequest.batchCheckStatus(bulbIds, callback);
            req.execute();
        }

        /**
         * Only the put sits inside the try, so the request is sent even if building {"id": bulbId}
         * fails.
         */
        public static void unlinkBulb(String bulbId, Callback<BulbRequest> callback) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", bulbId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BulbRequest req = BulbRequest.unlink(obj, callback);
            req.execute();
        }

        /**
         * Passes {"bulb": {...fields}} to the factory but sets the body to the bare fields JSON.
         * The request is sent even when the wrapping throws.
         */
        public static void updateBulb(Map<String, Object> fields, Callback<BulbRequest> callback) {
            String fieldsJson = AndroidUtils.gson.toJson(fields);
            JSONObject req = new JSONObject();
            try {
                req.put("bulb", new JSONObject(fieldsJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            BulbRequest bulbRequest = BulbRequest.update(req, callback);
            bulbRequest.setBody(fieldsJson);
            bulbRequest.execute();
        }

        /**
         * Sends the ids under "bulb_uuid_list"; each room id is added only when
         * StringUtils.isNotBlank accepts it. For example, ids ["a","b"] with only new room "r2"
         * accepted give {"bulb_uuid_list": ["a","b"], "new_room_id": "r2"}.
         */
        public static void moveBulbsToRoom(List<String> bulbIds, String currentRoomId, String newRoomId, Callback<RoomRequest> callback) {
            try {
                JSONObject requestObj = new JSONObject();
                JSONArray uuidListArray = new JSONArray();
                for (String id : bulbIds) {
                    uuidListArray.put(id);
                }
                requestObj.put("bulb_uuid_list", uuidListArray);
                if (StringUtils.isNotBlank(currentRoomId)) {
                    requestObj.put("current_room_id", currentRoomId);
                }
                if (StringUtils.isNotBlank(newRoomId)) {
                    requestObj.put("new_room_id", newRoomId);
                }
                RoomRequest roomRequest = RoomRequest.batchMoveBulb(requestObj, callback);
                roomRequest.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Single-bulb form: the id goes under "bulb_uuid", and there is no current-room field.
         */
        public static void moveBulbToRoom(String bulbId, String newRoomId, Callback<RoomRequest> callback) {
            try {
                JSONObject requestObj = new JSONObject();
                requestObj.put("bulb_uuid", bulbId);

                if (StringUtils.isNotBlank(newRoomId)) {
                    requestObj.put("new_room_id", newRoomId);
                }
                RoomRequest roomRequest = RoomRequest.moveBulb(requestObj, callback);
                roomRequest.execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Account calls. Only the puts sit inside each try, so the request is always executed after a
     * JSON error, with whatever was put so far.
     */
    public static class AccountRequests {
        /**
         * Takes no body; the reply fields arrive on the UserInfoRequest passed to the callback.
         */
        public static void getUserInfo(Callback<UserInfoRequest> callback) {
            new UserInfoRequest(callback).execute();
        }

        /**
         * Sends {"email": ..., "password": ...} to the signup request.
         */
        public static void signup(String email, String password, Callback<SignupRequest> callback) {
            JSONObject requestObj = new JSONObject();
            try {
                requestObj.put("email", email);
                requestObj.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new SignupRequest(requestObj, callback).execute();
        }

        /**
         * requestObj starts null only for the try. new JSONObject() does not throw, so the request
         * always gets a non-null object.
         */
        public static void login(String email, String password, Callback<LoginRequest> callback) {
            JSONObject requestObj = null;
            try {
                requestObj = new JSONObject();
                requestObj.put("email", email);
                requestObj.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new LoginRequest(requestObj, callback).execute();
        }

        public static void sendResetPasswordMail(String email, Callback<SendResetPasswordMailRequest> callback) {
            JSONObject requestObj = new JSONObject();
            try {
                requestObj.put("email", email);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new SendResetPasswordMailRequest(requestObj, callback).execute();
        }

        /**
         * Both password fields are sent as given; no comparison happens here.
         */
        public static void resetPassword(String newPassword, String confirmPassword, String token, Callback<ResetPasswordRequest> callback) {
            JSONObject requestObj = null;
            try {
                requestObj = new JSONObject();
                requestObj.put("new_password", newPassword);
                requestObj.put("confirm_password", confirmPassword);
                requestObj.put("token", token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new ResetPasswordRequest(requestObj, callback).execute();
        }

        /**
         * The email is added only when InputValidator.isValid accepts it, so the body may hold
         * just "access_token". The request goes out through the facebook factory.
         */
        public static void connectThirdParty(String email, String accessToken, Callback<ThirdPartyLoginRequest> callback) {
            JSONObject requestObj = null;
            try {
                requestObj = new JSONObject();
                if (InputValidator.isValid(email)) {
                    requestObj.put("email", email);
                }
                requestObj.put("access_token", accessToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ThirdPartyLoginRequest req = ThirdPartyLoginRequest.connectFacebook(requestObj, callback);
            req.execute();
        }
    }
}
