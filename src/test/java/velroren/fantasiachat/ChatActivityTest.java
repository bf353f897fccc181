/*
 * Robolectric tests that start ChatActivity against the local Firebase server and check the three
 * tab titles and the shared background of the toolbar, tabs and banner. They also check that edits
 * made through StartApp.edit are stored and carried by the next message. Each test builds its own
 * activity through start, leave tears it down after every test, and the server is started once for
 * the class.
 */
package velroren.fantasiachat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start, and editing the name and colours. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Set by start; every test must call start, because leave uses it after each test.
     */
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        LocalServer.start();
    }

    private void start() {
        // setup runs create, start, resume and makes the activity visible, so the room fragments
        // and their views exist when the test goes on.
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
    }

    // Stops the rooms' listeners, which would otherwise outlive the test.
    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    private int background(int id) {
        // Needs each of these views to have a plain ColorDrawable background; any other drawable
        // makes the cast throw.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private void assertBackground(int color) {
        // Toolbar, tabs and ad banner must all show the same stored background.
        for (int id : new int[]{R.id.home_toolbar, R.id.tablayout, R.id.adView}) {
            assertEquals(color, background(id));
        }
    }

    @Test
    public void startsWithThreeRoomsInTheStoredBackground() {
        start();

        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Aldrey", tabs.getTabAt(0).getText().toString().trim());
        assertEquals("Belleza", tabs.getTabAt(1).getText().toString().trim());
        assertEquals("Canis", tabs.getTabAt(2).getText().toString().trim());
        // Robolectric starts each test with empty preferences, so this is the dialog's default
        // '5d4037' with alpha ff.
        assertBackground(0xff5d4037);
    }

    @Test
    public void editsNameAndColoursThatTheNextMessageCarries() throws Exception {
        // Empties the first room on the server so that the one message sent below is its only row
        // and a count of exactly 1 means it arrived.
        LocalServer.rest("DELETE", "chat11", null);
        start();

        StartApp.edit(activity, "alice", "ff0000", "123456");

        assertBackground(0xff123456);
        // Fragment 0 is the first room, whose messages live under chat11, the path emptied above.
        ChatListFragment room = (ChatListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        ((EditText) room.getView().findViewById(R.id.messageInput)).setText("hi");
        room.getView().findViewById(R.id.sendButton).performClick();
        RecyclerView list = room.getView().findViewById(R.id.my_recycler_view);
        // The message travels to the server and comes back through the room's listener, so the
        // main looper is run until the row appears.
        LocalServer.await(() -> list.getAdapter().getItemCount() == 1);
        // Robolectric lays nothing out on its own; without measuring and laying out, no view
        // holder exists and the lookup below returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 500);
        TextView author = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.author);
        assertEquals("alice", author.getText().toString());
        // The author's colour is the stored 'ff0000' with alpha ff.
        assertEquals(0xffff0000, author.getCurrentTextColor());
    }

    @Test
    public void keepsStoredValuesForEmptyFieldsAndAnUnreadableBackground() {
        start();
        StartApp.edit(activity, "alice", "ff0000", "123456");

        // The empty name and colour are skipped, and 'brown' fails the dialog's parse, so all
        // three keep the values from the first edit.
        StartApp.edit(activity, "", "", "brown");

        SharedPreferences prefs = activity.getSharedPreferences("velroren.fantasiaChat", Context.MODE_PRIVATE);
        assertEquals("alice", prefs.getString("velroren.fantasiaChat.username", null));
        assertEquals("ff0000", prefs.getString("velroren.fantasiaChat.color", null));
        assertEquals("123456", prefs.getString("velroren.fantasiaChat.color_background", null));
        assertBackground(0xff123456);
    }

}
