/*
 * Runs ChatActivity under Robolectric as an interactive console session, with a test method as its
 * entry point, against the local Firebase server. A daemon thread reads standard input into a
 * queue. The test thread polls that queue every 50 ms and turns each line into a tap, a key press,
 * a page change or a lifecycle step, then sets Robolectric's clock to the wall clock and runs the
 * main looper. Adapter observers and some commands set changed, and the current room is printed
 * only then. ChatActivityTest uses edit as well, to drive the edit dialog.
 */
package velroren.fantasiachat;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: ChatActivity in Robolectric, its host here, against the local Firebase server. The
 * console stands in for the screen: it prints the shown room after each change and turns each
 * typed line into a key press or a tap. Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String HELP = "Type a message and Enter to send it. Commands: /send TEXT (send button),"
            + " /action TEXT, /tap N (a row), /hug, /room 1|2|3, /edit NAME COLOUR BACKGROUND, /leave, /back,"
            + " /quit";

    private ChatActivity activity;
    /**
     * Starts true so the first round prints the room; set by the observers and by /room and /edit,
     * and cleared after each print.
     */
    private boolean changed = true;

    /** Opens the menu's edit dialog, fills its three fields and saves. */
    static void edit(ChatActivity activity, String name, String color, String background) {
        // Opens the dialog through the menu item; the main looper has to run before the fragment
        // tagged 'edit_name' and its dialog exist.
        shadowOf(activity).clickMenuItem(R.id.edit);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("edit_name")).getDialog();
        ((EditText) dialog.findViewById(R.id.edit_username)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_color)).setText(color);
        ((EditText) dialog.findViewById(R.id.edit_color_background)).setText(background);
        // Save keeps only non-empty, parseable values; running the looper afterwards lets the
        // dismissal and the host's repaint finish before the caller checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        LocalServer.start();
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
        for (int i = 0; i < 3; i++) {
            // Only onChanged is overridden, so changes reported through the item-range calls don't
            // flag a reprint; notifyDataSetChanged does.
            list(i).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    changed = true;
                }
            });
        }
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading stdin blocks, so it runs on its own thread and hands lines over through the
        // queue, leaving the views to the test thread alone.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // ends the input like end of file
            }
            // End of input or a read error queues /quit, so the loop ends.
            lines.add("/quit");
        });
        // A daemon thread, so a read still blocked on stdin doesn't keep the JVM alive after
        // /quit.
        reader.setDaemon(true);
        reader.start();
        System.out.println(HELP);
        // Starts with the empty line, so the first round only idles and prints.
        for (String line = ""; !line.equals("/quit"); ) {
            // Splits once: '/send hello world' gives '/send' and 'hello world'. The default branch
            // sends the whole line, not words.
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            View page = room().getView();
            switch (words[0]) {
                case "":
                    break;
                case "/send":
                    type(rest);
                    tap(page.findViewById(R.id.sendButton));
                    break;
                case "/action":
                    type(rest);
                    tap(page.findViewById(R.id.sendGreyButton));
                    break;
                case "/hug":
                    tap(page.findViewById(R.id.emote));
                    break;
                case "/tap":
                    // Lays out every row first, since only laid-out rows have holders; a number
                    // past the end gives null and a notice.
                    render(list(pager().getCurrentItem()));
                    RecyclerView.ViewHolder row = list(pager().getCurrentItem())
                            .findViewHolderForAdapterPosition(Integer.parseInt(rest));
                    if (row == null) {
                        System.out.println("(no row " + rest + ")");
                    } else {
                        tap(row.itemView);
                    }
                    break;
                case "/room":
                    // Rooms are numbered from 1 on the console and from 0 in the pager.
                    pager().setCurrentItem(Integer.parseInt(rest) - 1);
                    changed = true;
                    break;
                case "/edit":
                    // Two spaces are added and the limit -1 keeps empty trailing parts, so '/edit
                    // alice' gives 'alice', '', '' and there are always at least three values;
                    // empty ones keep the stored setting.
                    String[] values = (rest + "  ").split(" ", -1);
                    edit(activity, values[0], values[1], values[2]);
                    changed = true;
                    break;
                case "/leave":
                    // Only pauses and stops; /back restarts the same activity, and /quit destroys
                    // it at the end.
                    controller.pause().stop();
                    System.out.println("(left the app)");
                    break;
                case "/back":
                    controller.restart().resume();
                    break;
                default:
                    if (line.startsWith("/")) {
                        System.out.println(HELP);
                        break;
                    }
                    // Sends the Enter down and up events, like a key press, so the message goes
                    // out through the input's key handling instead of a button.
                    EditText input = type(line);
                    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
            // DateUtils and the buttons' 2.5 s pause read Robolectric's clock: keep it on the wall clock.
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            // Runs the queued work now due, such as server callbacks and the buttons' return after
            // their pause.
            shadowOf(Looper.getMainLooper()).idle();
            if (changed) {
                changed = false;
                print();
            }
            // Waits at most 50 ms, so server updates still show while nobody types; a timeout
            // counts as the empty line.
            line = lines.poll(50, TimeUnit.MILLISECONDS);
            line = line == null ? "" : line;
        }
        controller.pause().stop().destroy();
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    private ChatListFragment room() {
        return (ChatListFragment) activity.getSupportFragmentManager().getFragments().get(pager().getCurrentItem());
    }

    private RecyclerView list(int position) {
        return activity.getSupportFragmentManager().getFragments().get(position).getView()
                .findViewById(R.id.my_recycler_view);
    }

    private EditText type(String text) {
        EditText input = room().getView().findViewById(R.id.messageInput);
        input.setText(text);
        return input;
    }

    /**
     * A button stays unclickable during its pause after a send, so a tap then is reported instead
     * of performed.
     */
    private static void tap(View view) {
        if (view.isClickable()) {
            view.performClick();
        } else {
            System.out.println("(not clickable yet)");
        }
    }

    /** Lays out every row of the list, as a screen tall enough would. */
    private static void render(RecyclerView list) {
        // An unspecified height lets the list grow to fit every row, and it is then laid out at
        // that height.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1000, list.getMeasuredHeight());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String colored(View row, int id) {
        TextView view = row.findViewById(id);
        // Drops the alpha byte, so red prints as #ff0000.
        return String.format("%s [#%06x]", view.getText(), view.getCurrentTextColor() & 0xffffff);
    }

    private void print() {
        // The toolbar's colour is printed for all three bars, which the header names together.
        int background = ((ColorDrawable) activity.findViewById(R.id.home_toolbar).getBackground()).getColor();
        System.out.printf("=== %s === (toolbar, tabs and banner #%06x)%n",
                pager().getAdapter().getPageTitle(pager().getCurrentItem()).toString().trim(), background & 0xffffff);
        RecyclerView list = list(pager().getCurrentItem());
        render(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Works because render above made a holder for every row.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            System.out.printf("%2d %s %s, %s: %s%n", i, colored(row, R.id.author), text(row, R.id.stamp123),
                    text(row, R.id.date123), colored(row, R.id.message));
        }
    }

}
