/*
 * Fills the tabbed activity with three chat tabs, each a ChatListFragment given its own tab key,
 * and adds a menu item that opens a dialog.
 */
package velroren.fantasiachat;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.firebase.client.Firebase;

public class ChatActivity extends BaseSlidingTabActivity {

    @Override
    protected Fragment createFragment(int position) {
        String tab;
        switch (position) {
            case 0:
                tab = "chat1";
                break;
            case 1:
                tab = "chat2";
                break;
            case 2:
                tab = "chat3";
                break;
            default:
                tab = "chat6";
                break;
        }
        return ChatListFragment.newInstance(tab);
    }

    @Override
    protected CharSequence[] getPageTitles() {
        // Three titles, matching getPageCount; the surrounding spaces pad each tab label.
        return new CharSequence[]{"  Aldrey  ","   Belleza   ","  Canis  "};
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.base_activity_sliding_tab_with_image_sliding);
    }

    @Override
    protected int getPageCount() {
        return 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Gives the Firebase client its Android context. This must happen before any fragment
        // creates a Firebase reference in onCreateView.
        Firebase.setAndroidContext(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                // Shown under the tag edit_name. The item is still passed to the superclass, and
                // its return value is what this method returns.
                DialogFragment dialog = new DialogNewProjectFragment();
                dialog.show(getSupportFragmentManager(), "edit_name");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
