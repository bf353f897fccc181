package velroren.fantasiachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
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
        for (String room : new String[]{"chat11", "chat22", "chat33"}) {
            LocalServer.rest("DELETE", room, null);
        }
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

    private TextView row(int position, int index, int id) {
        RecyclerView list = list(position);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(index).itemView.findViewById(id);
    }

    @Test
    public void sendsAMessageWithTheButton() throws Exception {
        EditText input = room(0).getView().findViewById(R.id.messageInput);
        input.setText("hello");
        room(0).getView().findViewById(R.id.sendButton).performClick();
        LocalServer.await(() -> list(0).getAdapter().getItemCount() == 1);
        assertEquals("hello", row(0, 0, R.id.message).getText().toString());
        assertEquals("newbie", row(0, 0, R.id.author).getText().toString());
        assertEquals("", input.getText().toString());
        LocalServer.await(() -> LocalServer.rest("GET", "chat11", null).contains("hello"));
        System.out.println(LocalServer.rest("GET", "chat11", null));
    }

}
