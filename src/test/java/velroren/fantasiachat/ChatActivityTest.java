package velroren.fantasiachat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        LocalServer.start();
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void startsWithThreeRoomsInTheStoredBackground() {
        ChatActivity activity = Robolectric.setupActivity(ChatActivity.class);

        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Aldrey", tabs.getTabAt(0).getText().toString().trim());
        assertEquals("Belleza", tabs.getTabAt(1).getText().toString().trim());
        assertEquals("Canis", tabs.getTabAt(2).getText().toString().trim());
        for (int id : new int[]{R.id.home_toolbar, R.id.tablayout, R.id.adView}) {
            assertEquals(0xff5d4037, background(activity.findViewById(id)));
        }
    }

}
