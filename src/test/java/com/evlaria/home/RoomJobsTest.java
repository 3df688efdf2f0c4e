/*
 * Robolectric tests of the room editor reached from Home's drawer: one room is created, renamed
 * with its bulb swapped, then deleted by emptying it, and the form's checks are tried one by one.
 * Each step opens the editor, drags bulbs between the candidate and selected boxes, saves, and
 * checks the local database, the drawer list and the server's rooms. home, b1, b2 and the helpers
 * drag, confirm, back and server are not declared here and come from the superclass.
 */
package com.evlaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evlaria.home.models.Room;
import com.evlaria.standin.AppHost;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.DatabaseManager;
import unnamed.RoomItemView;

public class RoomJobsTest extends HomeJobsBase {

    private Activity editor;

    /**
     * With add, the drawer's add item opens an empty editor; otherwise the second child inside the
     * first room row's first child opens that room. The editor is the next activity started.
     */
    private void open(boolean add) {
        if (add) {
            home.findViewById(R.id.drawer_item_add_room).performClick();
        } else {
            ViewGroup rows = home.findViewById(R.id.navdrawer_items_room_list);
            ((ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        }
        editor = AppHost.next();
    }

    private ViewGroup box(int id) {
        return editor.findViewById(id);
    }

    private void save(String name) {
        // Null keeps the name already in the field, so a room can be saved without retyping it.
        if (name != null) {
            ((EditText) editor.findViewById(R.id.room_name_et)).setText(name);
        }
        editor.findViewById(R.id.button_save).performClick();
        AppHost.settle(1000);
    }

    /** The server's one room, by that name with only that bulb, once its requests arrived. */
    private boolean onServer(String name, String serial) {
        // Passes only when the server holds exactly one room whose name and bulb list match, so a
        // room left over from an earlier step fails it.
        return AppHost.until(() -> server("rooms").size() == 1 && name.equals(server("rooms").get(0).get("name"))
                && Arrays.asList(serial).equals(server("rooms").get(0).get("bulb_uuid_list")), 3000);
    }

    private Room room(String name) {
        return DatabaseManager.getInstance().getRoomByName(name);
    }

    @Test
    public void roomAddedEditedAndDeleted() {
        open(true);
        assertEquals(3, box(R.id.bulb_candidate_container).getChildCount());
        // Child 1 of the candidates is b1, as the assertions below show.
        drag(box(R.id.bulb_candidate_container).getChildAt(1), box(R.id.bulb_selected_container));
        save("Kitchen");
        // A valid save finishes the editor at once.
        assertTrue(editor.isFinishing());
        back(home, editor);
        ViewGroup rows = home.findViewById(R.id.navdrawer_items_room_list);
        assertEquals("Kitchen", ((RoomItemView) rows.getChildAt(0)).getData().getName());
        assertEquals(b1.getSerialNumber(), room("Kitchen").getStanderBulbs().get(0).getSerialNumber());
        assertTrue(onServer("Kitchen", b1.getSerialNumber()));

        // renamed, bulb 2 added and bulb 1 removed
        open(false);
        // Child 1 of the candidates is now b2 and child 1 of the selected box is b1, so these two
        // drags swap them.
        drag(box(R.id.bulb_candidate_container).getChildAt(1), box(R.id.bulb_selected_container));
        drag(box(R.id.bulb_selected_container).getChildAt(1), box(R.id.bulb_candidate_container));
        save("Den");
        back(home, editor);
        // Renaming replaces the local room, so the old name no longer resolves.
        assertNull(room("Kitchen"));
        assertEquals(1, room("Den").getStanderBulbs().size());
        assertEquals(b2.getSerialNumber(), room("Den").getStanderBulbs().get(0).getSerialNumber());
        assertTrue(onServer("Den", b2.getSerialNumber()));

        // every bulb taken out: deleted once confirmed
        open(false);
        drag(box(R.id.bulb_selected_container).getChildAt(1), box(R.id.bulb_candidate_container));
        save(null);
        // A save with no bulbs does not finish the editor; it asks to delete the room, and
        // confirm(0, null) accepts.
        assertFalse(editor.isFinishing());
        confirm(0, null);
        back(home, editor);
        assertNull(room("Den"));
        assertEquals(2, DatabaseManager.getInstance().getBulbsWithoutRoom().size());
        assertTrue(AppHost.until(() -> server("rooms").isEmpty(), 3000));
        // The drawer list fetched at the start is now empty.
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void formAsksForNameBulbsAndNewName() {
        open(true);
        // Three failing saves in order: an empty name sets the field error, a name with no bulbs
        // shows a toast, and "all bulbs" collides with the existing all-bulbs room.
        save("");
        assertEquals(editor.getString(R.string.error_field_required),
                String.valueOf(((EditText) editor.findViewById(R.id.room_name_et)).getError()));
        save("Kitchen");
        assertEquals(editor.getString(R.string.error_no_bulbs), ShadowToast.getTextOfLatestToast());
        drag(box(R.id.bulb_candidate_container).getChildAt(1), box(R.id.bulb_selected_container));
        save("all bulbs");
        assertEquals(editor.getString(R.string.error_duplicated_room_name),
                String.valueOf(((EditText) editor.findViewById(R.id.room_name_et)).getError()));
        assertFalse(editor.isFinishing());
        // Nothing reached the server because no save passed the checks.
        assertEquals(Collections.emptyList(), server("rooms"));
    }
}
