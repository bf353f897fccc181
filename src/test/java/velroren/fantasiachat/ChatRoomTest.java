/*
 * Robolectric tests of the three chat rooms. Before each test, chat11, chat22 and chat33 are
 * emptied on the local server and ChatActivity is started; the test then acts through the room's
 * views, or as another client through LocalServer.rest. Rooms are reached by fragment position, 0
 * to 2 for chat11 to chat33, and the helpers lay out the list before reading a row, because view
 * holders exist only after layout. LocalServer.await runs the main looper until server data shows
 * up, and idle keeps it running for a fixed time to show that nothing more arrives.
 */
package velroren.fantasiachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The chat rooms through ChatActivity, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        LocalServer.start();
    }

    @Before
    public void emptyRoomsAndStart() throws Exception {
        // Emptied before the activity starts, so the rooms' listeners first see empty rooms and
        // every count starts at zero.
        for (String room : new String[]{"chat11", "chat22", "chat33"}) {
            LocalServer.rest("DELETE", room, null);
        }
        // Robolectric's clock, which DateUtils reads, set two and a half minutes past the wall
        // clock that new Date() reads.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 150000);
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    private ChatListFragment room(int position) {
        return (ChatListFragment) activity.getSupportFragmentManager().getFragments().get(position);
    }

    private RecyclerView list(int position) {
        return room(position).getView().findViewById(R.id.my_recycler_view);
    }

    private int count(int position) {
        return list(position).getAdapter().getItemCount();
    }

    /**
     * A fixed 1000 by 500 list lays out only the rows that fit, so a row far from the scroll
     * position has no holder and the lookup returns null; the 80-row test scrolls before it reads
     * row 0.
     */
    private View item(int position, int index) {
        RecyclerView list = list(position);
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 500);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private TextView row(int position, int index, int id) {
        return item(position, index).findViewById(id);
    }

    private String text(int position, int index, int id) {
        return row(position, index, id).getText().toString();
    }

    /**
     * Always types into the first room, chat11, whichever button is pressed.
     */
    private void type(String text, int button) {
        ((EditText) room(0).getView().findViewById(R.id.messageInput)).setText(text);
        room(0).getView().findViewById(button).performClick();
    }

    /**
     * Writes one message as another client would, using the keys the rows are built from: at for
     * author, cl for colour, st for stamp, ms for text and dt for the time. The values are pasted
     * into the JSON as they are, so they must not hold quotes or backslashes.
     */
    private static void put(String path, String author, String color, String stamp, String message)
            throws Exception {
        LocalServer.rest("PUT", path, "{\"at\":\"" + author + "\",\"cl\":\"" + color + "\",\"st\":\"" + stamp
                + "\",\"ms\":\"" + message + "\",\"dt\":" + System.currentTimeMillis() + "}");
    }

    private static void idle(long millis) throws Exception {
        // Runs the main looper every 25 ms for about millis of wall time so server callbacks can
        // land; 300 gives 12 rounds. After await, it shows that no second copy turns up.
        for (long i = 0; i < millis; i += 25) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void readsEachRoomLive() throws Exception {
        // chat22 is the second room, fragment 1; the other two rooms must stay empty.
        put("chat22/k1", "alice", "000000", "aaaaaa", "hi");
        LocalServer.await(() -> count(1) == 1);
        assertEquals("hi", text(1, 0, R.id.message));
        assertEquals(0, count(0));
        assertEquals(0, count(2));
    }

    @Test
    public void followsChangesRemovalsAndMovesInOrder() throws Exception {
        put("chat11/k1", "alice", "000000", "aaaaaa", "one");
        put("chat11/k2", "alice", "000000", "aaaaaa", "two");
        put("chat11/k3", "alice", "000000", "aaaaaa", "three");
        LocalServer.await(() -> count(0) == 3);
        // Overwriting k2 must change row 1 in place rather than add a row.
        put("chat11/k2", "alice", "000000", "aaaaaa", "TWO");
        LocalServer.await(() -> text(0, 1, R.id.message).equals("TWO"));
        // Giving k1 a priority moves it behind k2 and k3, which have none, so the order becomes
        // TWO, three, one.
        LocalServer.rest("PUT", "chat11/k1", "{\"ms\":\"one\",\"st\":\"aaaaaa\",\".priority\":5}");
        LocalServer.await(() -> text(0, 2, R.id.message).equals("one"));
        assertEquals("TWO", text(0, 0, R.id.message));
        // Removing k3 leaves TWO and then one.
        LocalServer.rest("DELETE", "chat11/k3", null);
        LocalServer.await(() -> count(0) == 2);
        assertEquals("TWO", text(0, 0, R.id.message));
        assertEquals("one", text(0, 1, R.id.message));
    }

    @Test
    public void listsTheLast80AndKeepsTheNewestInView() throws Exception {
        StringBuilder json = new StringBuilder("{");
        // Writes 81 messages, m0 to m80 under keys k100 to k180, in one PUT; the room lists 80 of
        // them, and m0, the oldest key, is left out.
        for (int i = 0; i <= 80; i++) {
            json.append(i == 0 ? "" : ",").append("\"k").append(100 + i).append("\":{\"ms\":\"m").append(i)
                    .append("\",\"at\":\"a\",\"cl\":\"000000\",\"st\":\"aaaaaa\"}");
        }
        LocalServer.rest("PUT", "chat11", json.append("}").toString());
        LocalServer.await(() -> count(0) == 80);
        assertEquals("m80", text(0, 79, R.id.message));
        // The newest row, index 79, must be the last visible one after loading, so the list keeps
        // its end in view.
        assertEquals(79, ((LinearLayoutManager) list(0).getLayoutManager()).findLastVisibleItemPosition());
        // Row 0 gets a holder only after the list scrolls to it, since item lays out just 1000 by
        // 500.
        list(0).scrollToPosition(0);
        assertEquals("m1", text(0, 0, R.id.message));
    }

    @Test
    public void sendsAMessageWithTheStoredNameColourAndStampThenPausesTheButton() throws Exception {
        // The stamp the app stored at start must come back on the sent row and in the server copy.
        String stamp = activity.getSharedPreferences("velroren.fantasiaChat", Context.MODE_PRIVATE)
                .getString("velroren.fantasiaChat.stamp", null);
        type("hello", R.id.sendButton);
        View button = room(0).getView().findViewById(R.id.sendButton);
        // The button stays unclickable for 2500 ms of looper time after a send: still off at 2499
        // ms and clickable again at 2500 ms.
        assertFalse(button.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2499));
        assertFalse(button.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(button.isClickable());
        LocalServer.await(() -> count(0) == 1);
        assertEquals("hello", text(0, 0, R.id.message));
        assertEquals("newbie", text(0, 0, R.id.author));
        assertEquals(stamp, text(0, 0, R.id.stamp123));
        // The message is dated by the wall clock, while the relative time reads Robolectric's
        // clock, which setup put 150 s ahead; 2.5 minutes shows as '2 minutes ago'.
        assertEquals("2 minutes ago", text(0, 0, R.id.date123));
        // Sending clears the input.
        assertEquals("", ((EditText) room(0).getView().findViewById(R.id.messageInput)).getText().toString());
        // The server copy must carry the stamp and the default colour 000000.
        LocalServer.await(() -> LocalServer.rest("GET", "chat11", null).contains("\"st\":\"" + stamp + "\""));
        assertTrue(LocalServer.rest("GET", "chat11", null).contains("\"cl\":\"000000\""));
    }

    @Test
    public void sendsOnceOnEnter() throws Exception {
        EditText input = room(0).getView().findViewById(R.id.messageInput);
        input.setText("entered");
        // Both the down and the up event of Enter are sent, like a real key press; the idle below
        // checks that the pair sends one message, not two.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        LocalServer.await(() -> count(0) == 1);
        idle(300);
        assertEquals(1, count(0));
        assertEquals("entered", text(0, 0, R.id.message));
    }

    @Test
    public void sendsNothingEmptyOrOver250Characters() throws Exception {
        // 250 characters is the longest text that still goes out. 251 is refused from either
        // button and an empty text from the send button, so only the last typing reaches the
        // server.
        char[] long250 = new char[250];
        java.util.Arrays.fill(long250, 'x');
        type("", R.id.sendButton);
        type(new String(long250) + "x", R.id.sendButton);
        type(new String(long250) + "x", R.id.sendGreyButton);
        type(new String(long250), R.id.sendGreyButton);
        LocalServer.await(() -> count(0) == 1);
        idle(300);
        assertEquals(1, count(0));
        assertEquals(250, text(0, 0, R.id.message).length());
    }

    @Test
    public void sendsAnActionShownGreyWithoutBrackets() throws Exception {
        type("waves", R.id.sendGreyButton);
        // An action is stored with its text in brackets, and the row shows it without them, in
        // grey 158,158,158.
        LocalServer.await(() -> LocalServer.rest("GET", "chat11", null).contains("\"ms\":\"(waves)\""));
        LocalServer.await(() -> count(0) == 1);
        assertEquals("waves", text(0, 0, R.id.message));
        assertEquals(Color.rgb(158, 158, 158), row(0, 0, R.id.message).getCurrentTextColor());
        // An action's date row starts with the relative time and a comma.
        assertTrue(text(0, 0, R.id.date123).startsWith("2 minutes ago, "));
    }

    @Test
    public void hugsTheAuthorOfTheTappedRowOnly() throws Exception {
        // With no row tapped yet, the hug button must send nothing; the idle below shows that only
        // alice's message arrived.
        room(0).getView().findViewById(R.id.emote).performClick();
        put("chat11/k1", "alice", "000000", "aaaaaa", "hi");
        LocalServer.await(() -> count(0) == 1);
        idle(300);
        assertEquals(1, count(0));

        // Tapping the row picks alice; the hug then arrives as the second row, named after the
        // default name newbie and shown in orange 255,165,0.
        item(0, 0).performClick();
        room(0).getView().findViewById(R.id.emote).performClick();
        LocalServer.await(() -> count(0) == 2);
        assertEquals("newbie hugs alice", text(0, 1, R.id.message));
        assertEquals(Color.rgb(255, 165, 0), row(0, 1, R.id.message).getCurrentTextColor());
    }

    @Test
    public void showsAuthorsInTheirColourAndMutedRowsAsLul() throws Exception {
        // mute is set directly on the fragment; the row whose stamp equals it shows 'lul' in every
        // field.
        room(0).mute = "mmmmmm";
        put("chat11/k1", "red", "ff0000", "aaaaaa", "hi");
        // 'nocolour' can't be parsed, so this author is shown in black.
        put("chat11/k2", "bad", "nocolour", "aaaaaa", "hi");
        put("chat11/k3", "muted", "000000", "mmmmmm", "hi");
        LocalServer.await(() -> count(0) == 3);
        assertEquals(Color.RED, row(0, 0, R.id.author).getCurrentTextColor());
        assertEquals(Color.BLACK, row(0, 1, R.id.author).getCurrentTextColor());
        for (int id : new int[]{R.id.message, R.id.author, R.id.stamp123, R.id.date123}) {
            assertEquals("lul", text(0, 2, id));
        }
    }

    @Test
    public void keepsOneStampAcrossRestarts() {
        // The stamp has six characters and stays the same in a new activity and in every room.
        String stamp = room(0).userStamp;
        assertEquals(6, stamp.length());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
        assertEquals(stamp, room(0).userStamp);
        assertEquals(stamp, room(2).userStamp);
    }

    @Test
    public void listensAgainAfterComingBack() throws Exception {
        type("one", R.id.sendButton);
        LocalServer.await(() -> count(0) == 1);
        // A message put while the activity is stopped must show after restart and resume, and a
        // later send must still add exactly one row, as the idle and the count of 3 check.
        controller.pause().stop();
        put("chat11/zz", "alice", "000000", "aaaaaa", "while away");
        idle(300);
        controller.restart().resume();
        LocalServer.await(() -> count(0) == 2);
        assertEquals("while away", text(0, 0, R.id.message));
        assertEquals("one", text(0, 1, R.id.message));
        type("two", R.id.sendButton);
        LocalServer.await(() -> count(0) == 3);
        idle(300);
        assertEquals(3, count(0));
        assertEquals("two", text(0, 2, R.id.message));
    }

}
