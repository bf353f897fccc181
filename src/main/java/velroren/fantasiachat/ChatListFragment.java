/*
 * Renders the chat rows for one tab and picks that tab's database child from the tab key in the
 * fragment arguments. The base class sets superObject before each bindMessageViews call, and this
 * class reads the sender's color, text, name, stamp, action and date from it. A row is shown
 * either muted or styled by its ac value, and text in parentheses is shown as an action with a
 * fuller date.
 */
package velroren.fantasiachat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

public class ChatListFragment extends BaseFragmentListNetwork<Chat> {

    @Override
    protected String getChildPath() {

        // Requires the arguments set by newInstance. The tab key maps to an index and the index to
        // a child: chat2 gives 1 and then chat22, while any other key gives -1 and chat44.
        Bundle bundle = getArguments();
        String argument = bundle.getString(ARG_TAB);

        int s;
        switch (argument) {
            case "chat1":
                s = 0;
                break;
            case "chat2":
                s = 1;
                break;
            case "chat3":
                s = 2;
                break;
            default:
                s = -1;
                break;
        }

        switch (s) {
            case 0:
                return "chat11";
            case 1:
                return "chat22";
            case 2:
                return "chat33";
            default:
                return "chat44";
        }

    }

    @Override
    protected void onPrepare() {
    }

    @Override
    protected void bindMessageViews(TextView textViewMessage, TextView textViewAuthor, TextView textViewStamp, TextView textViewDate) {

        // cl holds hex digits without '#', so for example ff0000 becomes #ff0000.
        String colorString = "#" + superObject.getCl();

        String m = superObject.getMs();

        // Rows whose stamp equals mute show the same fixed word in all four views and skip the
        // styling below.
        if (mute != null) {
            if (superObject.getSt().equals(mute)) {
                m = "lul";

                textViewMessage.setText(m);

                textViewAuthor.setText(m);
                textViewStamp.setText(m);
                textViewDate.setText(m);

                return;
            }
        }

        // Only an ac equal to hug changes the text, to '<at> hugs <ms>' in orange. Any other or
        // missing ac keeps the text brown.
        if (superObject.getAc() != null) {
            if (superObject.getAc().equals("hug")) {
                m = superObject.getAt() + " hugs " + this.getMessageText();
                textViewMessage.setTypeface(null, Typeface.NORMAL);
                textViewMessage.setTextColor(Color.rgb(255, 165, 0));
            }
            else {
                textViewMessage.setTypeface(null, Typeface.NORMAL);
                textViewMessage.setTextColor(Color.rgb(109, 76, 65));
            }
        } else {
            textViewMessage.setTypeface(null, Typeface.NORMAL);
            textViewMessage.setTextColor(Color.rgb(109, 76, 65));
        }

        textViewStamp.setText(superObject.getSt());
        textViewAuthor.setText(superObject.getAt());
        textViewAuthor.setTextColor(parseAuthorColor(colorString));
        // The date view is blanked before the branches because each branch returns early when dt
        // is null. Without this, a recycled row would keep its old date.
        CharSequence timeAgo = "";
        // A message without dt shows no date.
        textViewDate.setText(timeAgo);
        // The parentheses are stripped for display, so (waves) shows as waves in grey. The date
        // uses minute resolution and shows a relative span plus the time of day until the message
        // is older than a week.
        if (m.startsWith("(") && m.endsWith(")")) {         // action message: ( m )
            textViewMessage.setTextColor(Color.rgb(158, 158, 158));
            textViewMessage.setText(m.substring(1, m.length() - 1));
            if (superObject.getDt() == null) {
                return;
            }
            timeAgo = DateUtils.getRelativeDateTimeString(getActivity(), superObject.getDt().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
        }
        else {
            textViewMessage.setText(m);
            if (superObject.getDt() == null) {
                return;
            }
            // A span relative to now, such as 5 minutes ago.
            timeAgo = DateUtils.getRelativeTimeSpanString(superObject.getDt().getTime());
        }
        textViewDate.setText(timeAgo);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private static final String ARG_TAB = "newStoryPlanner.extra_tab";

    public static ChatListFragment newInstance(String tab) {
        Bundle args = new Bundle();
        // Stored as a Serializable and read back with getString, which returns it because the
        // value is a String.
        args.putSerializable(ARG_TAB, tab);
        ChatListFragment fragment = new ChatListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Class<Chat> getModelClass() {
        return Chat.class;
    }

    /**
     * Read in the base class's onClick after it has set superObject to the tapped row.
     */
    @Override
    protected String getStamp() {
        return superObject.getSt();
    }

    @Override
    protected String getFirebaseUrl() {
        // Every branch returns the same address, so the tabs share one database and differ only by
        // child path.
        Bundle bundle = getArguments();
        String argument = bundle.getString(ARG_TAB);

        int s;
        switch (argument) {
            case "chat1":
                s = 0;
                break;
            case "chat2":
                s = 1;
                break;
            case "chat3":
                s = 2;
                break;
            default:
                s = -1;
                break;
        }

        switch (s) {
            case 0:
                return "https://YOUR_PROJECT_ID.firebaseio.com/";
            case 1:
                return "https://YOUR_PROJECT_ID.firebaseio.com/";
            case 2:
                return "https://YOUR_PROJECT_ID.firebaseio.com/";
            default:
                return "https://YOUR_PROJECT_ID.firebaseio.com/";
        }

    }

    protected String getMessageText() {
        return superObject.getMs();
    }

    /**
     * Falls back to black when cl is not something parseColor accepts, such as #zz, so the
     * exception does not escape bindMessageViews.
     */
    private static int parseAuthorColor(String colorString) {
        try {
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    @Override
    protected int getItemLayout() {
        return R.layout.chat_message;
    }

    @Override
    protected String getAuthor(){
        return superObject.getAt();
    }

}
