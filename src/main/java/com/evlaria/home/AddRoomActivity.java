/*
 * Screen for creating or editing a room by dragging bulb views between two flow layouts: one holds
 * the chosen bulbs, the other holds bulbs that have no room. onCreate resolves the room and scene
 * from intent extras, and onPostCreate fills both containers. Save gathers the chosen bulbs,
 * validates them, then creates, updates or, after confirmation, deletes the room. Each path writes
 * to the local database first, starts a server request whose callback only logs or stores the
 * returned server id, and closes the screen without waiting for the reply.
 */
package com.evlaria.home;

import android.content.ClipData;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.ui.widgets.BulbView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

import unnamed.ApiError;
import unnamed.ApiRequests;
import unnamed.Alerts;
import unnamed.AndroidUtils;
import unnamed.AwsAnalyticsManager;
import unnamed.Callback;
import unnamed.ConfirmDialog;
import unnamed.DatabaseManager;
import unnamed.FlurryEventManager;
import unnamed.RoomManager;
import unnamed.RoomRequest;
import unnamed.SceneManager;
import unnamed.StringUtils;

public class AddRoomActivity extends BaseActivity implements View.OnClickListener {

    private FlowLayout bulbSelectedContainer;
    private FlowLayout bulbCandidateContainer;
    private EditText roomNameEditText;
    private Button saveButton;
    private Button cancelButton;
    private Room room;
    /**
     * Serial numbers of the chosen bulbs, rebuilt by collectSelectedBulbs; a bulb with a blank
     * serial is in selectedBulbs but not here.
     */
    private List<String> selectedSerials = new ArrayList<String>();
    private List<Bulb> selectedBulbs = new ArrayList<Bulb>();
    private DatabaseManager roomManager;
    private String roomName;
    /**
     * Scene assigned to the room on save; never null after onCreate, because a fallback scene is
     * used when the extras give none.
     */
    private Scene scene;
    /**
     * Diff results filled by computeBulbChanges on each update and sent to the server as two move
     * requests.
     */
    private List<String> serialsToAdd = new ArrayList<String>();
    private List<String> serialsToRemove = new ArrayList<String>();

    /**
     * Starts dragging a bulb view and passes the view itself as local state, so the drop target
     * can re-parent it. The source view stays hidden until the drag ends. Action bulbs refuse the
     * drag by returning false.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public  boolean onLongClick(View view) {

            BulbView vw = (BulbView)view;
            Bulb bulb = (Bulb)vw.getData();
            if(bulb.isActionBulb()) {
                return false;
            }
            ClipData clip = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(vw);
            vw.startDrag(clip, shadowBuilder, vw, 0);
            vw.setVisibility(View.INVISIBLE);
            return true;
        }
    };

    /**
     * Shared by both containers; any drag whose local state is not a BulbView is declined.
     */
    private View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            // Handles each of the expected events
            Object whoObj = event.getLocalState();
            if (!(whoObj instanceof BulbView)) {
                return false;
            }
            BulbView who = (BulbView)whoObj;
            if (who == null) {
                return false;
            }

            boolean result = true;

            switch (event.getAction()) {

                case DragEvent.ACTION_DRAG_ENTERED:
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    break;

                // Moves the dragged view into the container it was dropped on; a drop back into
                // its own container changes nothing. Placeholders are refreshed because either
                // container may have become empty or non-empty.
                case DragEvent.ACTION_DROP:
                    ViewGroup whoParent = (ViewGroup)who.getParent();
                    ViewGroup flowLayout = (ViewGroup)v;
                    if (!whoParent.equals(flowLayout)) {
                        whoParent.removeView(who);
                        flowLayout.addView(who);
                        updatePlaceholders();
                    }
                    break;

                // Runs whether or not the drop succeeded, so a view dropped outside both
                // containers reappears in its old place.
                case DragEvent.ACTION_DRAG_ENDED:
                    who.setVisibility(View.VISIBLE);
                    break;

                default:
                    result = true;
                    break;
            }

            return result;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_room);
        roomManager = DatabaseManager.getInstance();
        bulbSelectedContainer = (FlowLayout) this.findViewById(R.id.bulb_selected_container);
        bulbCandidateContainer = (FlowLayout) this.findViewById(R.id.bulb_candidate_container);
        roomNameEditText = (EditText) this.findViewById(R.id.room_name_et);
        cancelButton = (Button) this.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        saveButton = (Button) this.findViewById(R.id.button_save) ;
        saveButton.setOnClickListener(this);
        bulbSelectedContainer.setOnDragListener(dragListener);
        bulbCandidateContainer.setOnDragListener(dragListener);
        // A room id takes precedence; the scene id extra is read only when no room was found, and
        // -1 means the extra is absent.
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            int extraRoomId = arguments.getInt("com.evlaria.home.roomId", -1);
            if (extraRoomId != -1) {
                room = roomManager.getRoom(extraRoomId);
            }
            if (room != null) {
                scene = room.getScene();
            } else {
                int extraSceneId = arguments.getInt("com.evlaria.home.sceneId", -1);
                if (extraSceneId != -1) {
                    scene = SceneManager.getInstance(roomManager).getSceneById(extraSceneId);
                }
            }
        }
        if (scene == null) {
            scene = SceneManager.getInstance(roomManager).getFallbackScene();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Candidates are added first, so updatePlaceholders in populateFromRoom sees both containers
        // filled.
        populateCandidateBulbs();
        populateFromRoom();
    }

    /**
     * Only in edit mode are the room's current bulbs shown as selected; updatePlaceholders runs in
     * both modes.
     */
    private void populateFromRoom() {
        if (room != null) {
            roomNameEditText.setText(room.getName());
            AndroidUtils.moveCursorToEnd(roomNameEditText);
            List<Bulb> bulbs = room.getStanderBulbs();
            for (Bulb bulb : bulbs) {
                BulbView vw = new BulbView(this);
                vw.setData(bulb);
                vw.setOnLongClickListener(longClickListener);
                vw.setTag(bulb);
                bulbSelectedContainer.addView(vw);
            }
        }
        updatePlaceholders();
    }

    /**
     * Candidate views are marked not status-sensitive, unlike the room's own bulbs added in
     * populateFromRoom.
     */
    private void populateCandidateBulbs() {
        List<Bulb> bulbs = DatabaseManager.getInstance().getBulbsWithoutRoom();
        for (Bulb bulb : bulbs) {
            BulbView vw = new BulbView(this);
            vw.setData(bulb);
            vw.setStatusSensitive(false);
            vw.setOnLongClickListener(longClickListener);
            vw.setTag(bulb);
            bulbCandidateContainer.addView(vw);
        }
    }

    /**
     * Child 0 of each container is a placeholder, so a count above 1 means at least one bulb is
     * present and the placeholder is hidden. With only the placeholder left, it is shown again.
     * Each container needs that first child, or getChildAt(0) returns null.
     */
    private void updatePlaceholders() {
        if (bulbSelectedContainer.getChildCount() > 1) {
            View view = bulbSelectedContainer.getChildAt(0);
            view.setVisibility(View.GONE);
        } else {
            View view = bulbSelectedContainer.getChildAt(0);
            view.setVisibility(View.VISIBLE);
        }
        if (bulbCandidateContainer.getChildCount() > 1) {
            View view = bulbCandidateContainer.getChildAt(0);
            view.setVisibility(View.GONE);
        } else {
            View view = bulbCandidateContainer.getChildAt(0);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.button_cancel:
                onBackPressed();
                break;
            case R.id.button_save:
                collectSelectedBulbs();
                if(validateInput()){
                    if(room==null){
                        createRoom();
                    } else if (noBulbsSelected()) {
                        confirmDeleteRoom();
                    } else {
                        if (StringUtils.isBlank(room.getServerId())) {
                            createRoom();
                        } else {
                            updateRoom();
                        }
                    }
                }
                break;
        }
    }

    /**
     * The room is deleted only when the user confirms the dialog.
     */
    ConfirmDialog.ButtonCallback deleteConfirmListener = new ConfirmDialog.ButtonCallback() {
        @Override
        public void onPositive(ConfirmDialog confirmDialog) {
            deleteRoom();
        }
    };

    private void confirmDeleteRoom() {
        Alerts.showAlertDialogWithTitle(this, R.string.delete_romm, R.string.alert_ok,
            R.string.alert_cancel, R.string.alert_delete_room, deleteConfirmListener);
    }

    private boolean noBulbsSelected() {
        return selectedBulbs.size() == 0;
    }

    /**
     * Also used for a local room that never received a server id. The server request is skipped
     * when no chosen bulb has a serial, but the room is still saved locally and the screen closes.
     */
    private void createRoom() {
        AndroidUtils.hideKeyboard(this);
        applyRoomFields();
        saveRoomLocally();
        if (room.getBulbUUIDList().size() > 0) {
            ApiRequests.HomeRequests.createRoom(room, createRoomListener);
        }
        finishWithResult();
    }

    /**
     * Local deletion happens first; the server is asked to delete only a room that has a server
     * id.
     */
    private void deleteRoom() {
        AndroidUtils.hideKeyboard(this);
        deleteRoomLocally();
        if (StringUtils.isNotBlank(room.getServerId())) {
            ApiRequests.HomeRequests.deleteRoom(room.getServerId(), deleteRoomListener);
        }
        finishWithResult();
    }

    /**
     * Clearing the change map before the rename and adding the server id under "id" builds the
     * body sent to updateRoom. Bulb membership is synced afterwards whether or not the name
     * changed.
     */
    private void updateRoom() {
        AndroidUtils.hideKeyboard(this);
        if (!room.getName().equals(roomName)) {
            room.getChangedValues().clear();
            room.setName(roomName);
            Map<String, Object> changedValues = room.getChangedValues();
            changedValues.put("id", room.getServerId());
            ApiRequests.HomeRequests.updateRoom(room.getChangedValues(),updateRoomListener);
        }
        saveBulbChanges();
    }

    /**
     * computeBulbChanges reads the room's current bulbs, so it runs before unlinkBulbsFromRoom
     * rewrites their room links. Added serials move from no room to this room, and removed serials
     * move from this room to none.
     */
    private void saveBulbChanges() {
        computeBulbChanges();
        unlinkBulbsFromRoom();
        if (serialsToAdd.size() > 0) {
            ApiRequests.HomeRequests.moveBulbsToRoom(serialsToAdd, "", room.getServerId(), addBulbsListener);
        }
        if (serialsToRemove.size() > 0) {
            ApiRequests.HomeRequests.moveBulbsToRoom(serialsToRemove, room.getServerId(), "", removeBulbsListener);
        }
        finishWithResult();
    }

    /**
     * Example: the room holds A and B and the selection is B and C. B is found and dropped from
     * the map, C goes to serialsToAdd, and A is left in the map, so serialsToAdd=[C] and
     * serialsToRemove=[A]. Bulbs with blank serials are counted on neither side.
     */
    private void computeBulbChanges() {
        serialsToAdd.clear();
        serialsToRemove.clear();
        // Add those:
        // 1. Serials that are in selectedSerials but not in room's bulbList (newly added bulbs)
        List<Bulb> bulbList = room.getStanderBulbs();
        Map<String,Bulb> bulbMap = new HashMap<String, Bulb>();
        for (Bulb b : bulbList) {
            if ( StringUtils.isNotBlank( b.getSerialNumber() ) ) {
                bulbMap.put(b.getSerialNumber(), b);
            }
        }    
        for (String s : selectedSerials) {
            // If the bulb already exists in room, we only need to differentiate the bulbs we need to add and need to remove
            if (bulbMap.get(s) == null) {
                serialsToAdd.add(s);
            } else {
                // If it already exists, we just remove it
                bulbMap.remove(s);
            }
        }
        // 2. Serials that are in room's bulbList but not in selectedSerials (newly removed bulbs)
        Set<String> serialsRemaining = bulbMap.keySet();
        for ( String s : serialsRemaining ){
            serialsToRemove.add(s);
        }
    }

    /**
     * Sets each bulb's room in memory before validation; for a new room this is still null at this
     * point.
     */
    private void collectSelectedBulbs() {
        selectedBulbs.clear();
        selectedSerials.clear();
        // The first child is the placeholder title, bulbs follow it
        for (int ii = 0, count = bulbSelectedContainer.getChildCount(); ii < count - 1; ii++) {
            View child = bulbSelectedContainer.getChildAt(ii + 1);
            Bulb bulb = (Bulb) child.getTag();
            bulb.setRoom(room);
            selectedBulbs.add(bulb);
            if (StringUtils.isNotBlank(bulb.getSerialNumber())) {
                selectedSerials.add(bulb.getSerialNumber());
            }
        }
    }

    /**
     * A sunrise scene is swapped for the first scene before being assigned to the room.
     */
    private void applyRoomFields() {
        if ( room == null ) {
            room = new Room();
        }
        if (scene.isSunrise()) {
            scene = SceneManager.getInstance(roomManager).getFirstScene();
        }
        room.setScene(scene);
        room.setSceneId(scene.getIdentifier());
        room.setName(roomName);
        room.setBulbUUIDList(selectedSerials);
    }

    /**
     * Bulbs are unlinked and saved before the room row is deleted, so none still refers to it.
     */
    private void deleteRoomLocally() {
        // Unlink room from bulb
        if (room.getBulbs() != null) {
            for (Bulb bulb : room.getBulbs()) {
                bulb.setRoom(null);
                roomManager.save(bulb);
            }
        }
        roomManager.delete(room);
        FlurryEventManager.getInstance().logEvent("m_home_event_delete_room");
        AwsAnalyticsManager.getInstance().logEvent("m_home_event_delete_room");
    }

    /**
     * Clears the room on every bulb the room currently holds, then relinks the chosen ones. Bulbs
     * dragged out end up with no room, and the rest stay linked.
     */
    private void unlinkBulbsFromRoom() {
        roomManager.save(room);
        for (Bulb bulb : room.getStanderBulbs()) {
            bulb.setRoom(null);
            roomManager.save(bulb);
        }
        linkBulbsToRoom();
    }

    private void linkBulbsToRoom() {
        for (Bulb bulb : selectedBulbs) {
            bulb.setRoom(room);
            roomManager.save(bulb);
        }
    }

    private boolean validateInput() {
        return room == null ? validateNew() : validateEdit();
    }

    /**
     * An edit that leaves no bulbs passes at once, because onClick then asks to delete the room;
     * roomName is not read in that case. A name equal to the room's own skips the duplicate check.
     * Otherwise, a case-insensitive match with any room of another id fails.
     */
    private boolean validateEdit() {
        if (noBulbsSelected()) {
            return true;
        }
        boolean cancel = false;
        View focusView = null;
        roomName = roomNameEditText.getText().toString();
        if (StringUtils.isBlank(roomName)) {
            roomNameEditText.setError(getString(R.string.error_field_required));
            cancel = true;
            focusView = roomNameEditText;
        } else {
            if (!room.getName().equals(roomName)) {
                boolean duplicatedName = false;
                for (Room room : roomManager.getRooms()) {
                    if (room.getId() != this.room.getId() && room.getName().toUpperCase().equals(roomName.toUpperCase())) {
                        duplicatedName = true;
                        break;
                    }
                }
                if (duplicatedName) {
                    roomNameEditText.setError(getString(R.string.error_duplicated_room_name));
                    cancel = true;
                    focusView = roomNameEditText;
                }
            }
        }
        if ( cancel ) {
            focusView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks in order that the name is not blank, that at least one bulb is chosen, and that no
     * existing room has the same name ignoring case. It stops at the first failure and reports it.
     */
    private boolean validateNew() {
        roomName = roomNameEditText.getText().toString();
        if (StringUtils.isBlank(roomName)) {
            roomNameEditText.setError(getString(R.string.error_field_required));
            roomNameEditText.requestFocus();
            return false;
        }
        if (noBulbsSelected()) {
            Toast.makeText(this, R.string.error_no_bulbs, Toast.LENGTH_SHORT).show();
            return false;
        }
        for ( Room room : roomManager.getRooms() ) {
            if ( room.getName().toLowerCase().equals( roomName.toLowerCase() ) ) {
                roomNameEditText.setError(getString(R.string.error_duplicated_room_name));
                roomNameEditText.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * A room with no local id is inserted. Otherwise its bulb links are cleared through
     * RoomManager before linkBulbsToRoom links the current selection.
     */
    private void saveRoomLocally() {
        boolean newRoom = StringUtils.isBlank(room.getLocalId());
        if (newRoom) {
            roomManager.save(room);
        } else {
            RoomManager.getInstance().removeRoomBulbs(room);
        }
        linkBulbsToRoom();
        FlurryEventManager.getInstance().logEvent("m_home_event_create_room");
        AwsAnalyticsManager.getInstance().logEvent("m_home_event_create_room");
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        onBackPressed();
    }

    /**
     * Closes with a slide-out-bottom exit animation and no enter animation.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(0, R.anim.abc_slide_out_bottom);
    }

    /**
     * On success it stores the server's room id and saves the room again, so a later edit takes
     * the updateRoom path instead of creating it again.
     */
    private Callback<RoomRequest> createRoomListener = new Callback<RoomRequest>() {
        @Override
        public void onResponse(RoomRequest response) {
            this.handleResponse( response );
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("AddRoomActivity", String.format("Save room to remote fail, reason:%s", ((ApiError) error).errorMessage.getMessage()));
        }

        private void handleResponse( RoomRequest response ) {
            Log.d("AddRoomActivity", String.format("Save room success, roomName:%s, roomid:%d", room.getName(), room.getId()));
            room.setServerId(response.roomId);
            roomManager.save(room);
        }
    };

    /**
     * The delete, update and bulb-move callbacks only log the outcome and change no local state on
     * success or failure.
     */
    Callback<RoomRequest> deleteRoomListener = new Callback<RoomRequest>() {
        @Override
        public void onResponse(RoomRequest response) {
            this.handleResponse( response );
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("AddRoomActivity", String.format("Delete room to remote fail, reason:%s", ((ApiError) error).errorMessage.getMessage()));
        }

        private void handleResponse( RoomRequest response ) {
            Log.d("AddRoomActivity", String.format("Delete room to remote succeed, roomName:%s, roomId:%d", room.getName(), room.getId()));
        }
    };

    Callback<RoomRequest> updateRoomListener = new Callback<RoomRequest>() {
        @Override
        public void onResponse(RoomRequest response) {
            this.handleResponse( response );
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("AddRoomActivity", String.format("Update room to remote fail, reason:%s", ((ApiError) error).errorMessage.getMessage()));
        }

        private void handleResponse( RoomRequest response ) {
            Log.d("AddRoomActivity", String.format("Update room to remote succeed, roomName:%s, roomId:%d", room.getName(), room.getId()));
        }
    };

    private Callback<RoomRequest> removeBulbsListener = new Callback<RoomRequest>() {
        @Override
        public void onResponse(RoomRequest response) {
            this.handleResponse( response );
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("AddRoomActivity", String.format("remove bulbs to remote fail, reason:%s", ((ApiError) error).errorMessage.getMessage()));
        }

        private void handleResponse( RoomRequest response ) {
            Log.d("AddRoomActivity", String.format("remove bulbs to remote succeed, roomName:%s, roomId:%d", room.getName(), room.getId()));
        }
    };

    private Callback<RoomRequest> addBulbsListener = new Callback<RoomRequest>() {
        @Override
        public void onResponse(RoomRequest response) {
            this.handleResponse( response );
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("AddRoomActivity", String.format("Add bulbs to remote fail, reason:%s", ((ApiError) error).errorMessage.getMessage()));
        }

        private void handleResponse( RoomRequest response ) {
            Log.d("AddRoomActivity", String.format("Add bulbs to remote succeed, roomName:%s, roomId:%d", room.getName(), room.getId()));
        }
    };
}
