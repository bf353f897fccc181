/*
 * Shows the newest messages stored under one child of a Firebase database in a scrolling list, and
 * lets the user post text, actions and hugs to that same child. onCreateView gets the database
 * reference from the subclass, loads or creates a per-device stamp, and builds an adapter whose
 * child listener mirrors the query into two parallel lists. Subclasses fill each row in
 * bindMessageViews by reading superObject. The row holder sets superObject just before that call
 * and sets it again to the tapped row's model on a click. onStop detaches the listener and empties
 * the lists, and onResume attaches it again, so the list is rebuilt.
 */
package velroren.fantasiachat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public abstract class BaseFragmentListNetwork<T> extends Fragment {

    /**
     * The model the subclass hooks read. ObjectHolder.bindObject sets it for the row being bound,
     * and ObjectHolder.onClick sets it for the row last tapped. Its value only means something
     * right after one of those calls.
     */
    public T superObject;

    /* stamp of the last clicked message */
    public String clickedStamp;

    /* author of the last clicked message */
    public String clickedAuthor;

    /**
     * Name of the database child under the base URL that this list reads and writes. It is called
     * once, in onCreateView.
     */
    abstract protected String getChildPath();

    /**
     * Hook run in onCreateView after the reference and the stamp are ready and before any view is
     * inflated.
     */
    abstract protected void onPrepare();

    /**
     * Fills one row's four views from superObject, which holds that row's model while this runs.
     */
    abstract protected void bindMessageViews(TextView textViewMessage, TextView textViewAuthor, TextView textViewStamp, TextView textViewDate);

    protected abstract Class<T> getModelClass();

    protected abstract String getFirebaseUrl();

    /**
     * Stamp of superObject. onClick reads it to record which sender was tapped.
     */
    protected abstract String getStamp();

    /* send Action: the message is wrapped in parentheses */

    protected void sendAction() {
        // Text longer than maxMessage (250) characters becomes an empty string, so nothing is sent
        // and the box keeps its text. For example, 251 characters are dropped and 250 go through.
        EditText composeText = rootView.findViewById(R.id.messageInput);
        String message = composeText.getText().toString();
        if (message.length() > maxMessage) {
            message = "";
        }
        if (!message.equals("")) {
            // The wrapping is how rows are told apart later: ChatListFragment draws any message
            // that starts with '(' and ends with ')' as an action.
            message = "(" + message + ")";
            Date d = new Date();
            // Color and name come from preferences, falling back to 000000 and newbie. The ac
            // field is empty, so the row is not drawn as a hug.
            Chat q = new Chat(prefs.getString("velroren.fantasiaChat.color", "000000"), message, prefs.getString("velroren.fantasiaChat.username", "newbie"), d, userStamp, "");
            // push() creates a new child under a key that sorts by creation time. The second
            // argument sets that child's priority to the server's timestamp.
            firebase.push().setValue(q, ServerValue.TIMESTAMP);
            // Cleared only after a send, so text that was rejected stays in the box for editing.
            composeText.setText("");
        }
    }
    private int maxMessage = 250;

    /* send Message */

    protected void sendMessage() {
        // Uses the same length rule and the same record as sendAction, but sends the text as
        // typed. A message the user types inside parentheses is therefore still drawn as an
        // action.
        EditText composeText = rootView.findViewById(R.id.messageInput);
        String message = composeText.getText().toString();
        if (message.length() > maxMessage) {
            message = "";
        }
        if (!message.equals("")) {
            Date d = new Date();
            Chat q = new Chat(prefs.getString("velroren.fantasiaChat.color", "000000"), message, prefs.getString("velroren.fantasiaChat.username", "newbie"), d, userStamp, "");
            firebase.push().setValue(q, ServerValue.TIMESTAMP);
            composeText.setText("");
        }
    }

    /**
     * Only "hug" is handled; other names are ignored. The body is clickedAuthor, the author of the
     * last clicked row, so nothing is sent until a row has been clicked. ac = "hug" makes the row
     * render as "<sender> hugs <text>".
     */
    protected void sendEmote(String emote) {
        switch (emote) {
            case "hug":
                if (clickedAuthor != null) {
                    Date d = new Date();
                    Chat q = new Chat(prefs.getString("velroren.fantasiaChat.color", "000000"), clickedAuthor, prefs.getString("velroren.fantasiaChat.username", "newbie"), d, userStamp, "hug");
                    firebase.push().setValue(q, ServerValue.TIMESTAMP);
                }
                break;
        }
    }

    /* List displaying the messages of the server */
    RecyclerView recyclerView;

    /* Adapter bound to the Firebase query */
    ObjectAdapter adapter;
    /* UI references */
    View rootView;
    /**
     * Six characters that identify this install, kept in preferences. Every sent message carries
     * it as st.
     */
    protected String userStamp;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same preference file that holds the username and color read when sending.
        prefs = getActivity().getSharedPreferences(
                "velroren.fantasiaChat", Context.MODE_PRIVATE);

        // The setting velroren.fantasiachat.firebaseUrl points every room at another server.
        Firebase ref = new Firebase(System.getProperty("velroren.fantasiachat.firebaseUrl", getFirebaseUrl()));
        // Every send and the list query go through this child reference.
        firebase = ref.child(getChildPath());

        // The fallback 'a' marks a missing stamp. In that case the first six characters of a
        // random UUID, which are hex digits in UUID text form, become the stamp and are saved for
        // later launches.
        if (prefs.getString("velroren.fantasiaChat.stamp", "a").equals("a")) {
            userStamp = UUID.randomUUID().toString().substring(0, 6);
            prefs.edit().putString("velroren.fantasiaChat.stamp", userStamp).apply();
        } else {
            userStamp = prefs.getString("velroren.fantasiaChat.stamp", "stamp");
        }

        onPrepare();

        rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);

        this.recyclerView = rootView.findViewById(R.id.my_recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Only the 80 newest children are queried. The adapter subscribes in its constructor, so
        // rows start arriving at once.
        adapter = new ObjectAdapter(this.firebase.limitToLast(80), getModelClass());
        this.recyclerView.setAdapter(adapter);

        // Scroll to bottom on new messages
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Every notifyDataSetChanged in the adapter lands here, so each add, change, move
                // or removal scrolls to the last row. For example, with 80 items it scrolls to
                // position 79.
                recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
            }
        });

        // Setup our input methods. Enter key on the keyboard or pushing the send button
        EditText inputText = rootView.findViewById(R.id.messageInput);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME_NULL with a key-down event is the enter key. The && means keyEvent is read
                // only for that action. Returning true consumes every editor action, including the
                // key-up of that enter.
                if (actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage();
                }
                return true;
            }
        });

        final ImageButton emoteButton = rootView.findViewById(R.id.emote);
        emoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each button disables itself, and a runnable posted on the button re-enables it
                // after 2500 ms, so one button sends at most once every 2.5 seconds. The enter-key
                // path has no such delay.
                emoteButton.setClickable(false);
                emoteButton.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        emoteButton.setClickable(true);
                    }
                }, 2500L);
                sendEmote("hug");
            }
        });

        final ImageButton sendActionButton = rootView.findViewById(R.id.sendGreyButton);
        sendActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendActionButton.setClickable(false);
                sendActionButton.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendActionButton.setClickable(true);
                    }
                }, 2500L);
                sendAction();
            }
        });

        final ImageButton sendMessageButton = rootView.findViewById(R.id.sendButton);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendMessageButton.setClickable(false);
                sendMessageButton.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendMessageButton.setClickable(true);
                    }
                }, 2500L);
                sendMessage();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens again after onStop. cleanup first, so each child is listed once.
        adapter.cleanup();
        adapter.mRef.addChildEventListener(adapter.mListener);
    }

    /**
     * Stamp to hide: ChatListFragment replaces all four views of any row whose st equals it with a
     * fixed word. While it is null, nothing is hidden.
     */
    public String mute;

    /**
     * Row view holder. The row layout must contain the ids author, stamp123, date123 and message,
     * and a tap anywhere on the row lands in onClick.
     */
    private class ObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private T mObject;
        private TextView textAuthor;
        private TextView textStamp;
        private TextView textDate;
        private TextView textMessage;

        private ObjectHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.textAuthor = itemView.findViewById(R.id.author);
            this.textStamp = itemView.findViewById(R.id.stamp123);
            this.textDate = itemView.findViewById(R.id.date123);
            this.textMessage = itemView.findViewById(R.id.message);
        }

        private void bindObject(T object) {
            mObject = object;
            // Published before the hook call because bindMessageViews reads superObject, not
            // mObject.
            superObject = object;
            bindMessageViews(this.textMessage, this.textAuthor, this.textStamp, this.textDate);
        }

        @Override
        public void onClick(View view) {
            // Binding other rows has overwritten superObject, so this restores the tapped row's
            // model first. Only then are the stamp and author read through the subclass.
            superObject = mObject;
            clickedStamp = getStamp();
            clickedAuthor = getAuthor();
        }
    }

    protected abstract int getItemLayout();

    /**
     * Mirrors the query into mModels and mKeys, which stay the same length and share indexes: the
     * key at index i belongs to the model at index i. Looking up a key gives the index at which to
     * insert, replace or remove.
     */
    private class ObjectAdapter extends RecyclerView.Adapter<ObjectHolder> {

        private Query mRef;
        private Class<T> mModelClass;
        private List<T> mModels;
        private List<String> mKeys;
        private ChildEventListener mListener;

        private ObjectAdapter(Query ref, Class<T> modelClass) {
            mRef = ref;
            mModelClass = modelClass;
            mModels = new ArrayList<T>();
            mKeys = new ArrayList<String>();

            // Look for all child events. We will then map them to our own internal ArrayList, which backs the RecyclerView
            mListener = this.mRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    T model = dataSnapshot.getValue(mModelClass);

                    String key = dataSnapshot.getKey();

                    // A null previous name means the child sorts first; otherwise it goes right
                    // after its predecessor. For example, with keys [k1, k2] and previous k2,
                    // nextIndex 2 equals the size, so the child is appended. With previous k1,
                    // nextIndex is 1, so it goes between them.
                    if (previousChildName == null) {
                        mModels.add(0, model);
                        mKeys.add(0, key);
                    } else {
                        int previousIndex = mKeys.indexOf(previousChildName);
                        int nextIndex = previousIndex + 1;
                        if (nextIndex == mModels.size()) {
                            mModels.add(model);
                            mKeys.add(key);
                        } else {
                            mModels.add(nextIndex, model);
                            mKeys.add(nextIndex, key);
                        }
                    }

                    // Refreshes the whole list, which also triggers the scroll-to-bottom observer.
                    notifyDataSetChanged();
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                    // One of the mModels changed. Replace it in our list and name mapping
                    String key = dataSnapshot.getKey();
                    T newModel = dataSnapshot.getValue(mModelClass);
                    int index = mKeys.indexOf(key);

                    mModels.set(index, newModel);
                    notifyDataSetChanged();
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    // A model was removed from the list. Remove it from our list and the name mapping
                    String key = dataSnapshot.getKey();
                    int index = mKeys.indexOf(key);

                    mKeys.remove(index);
                    mModels.remove(index);

                    notifyDataSetChanged();
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                    // A model changed position in the list. Update our list accordingly
                    String key = dataSnapshot.getKey();
                    T newModel = dataSnapshot.getValue(mModelClass);
                    int index = mKeys.indexOf(key);

                    // Removed first so the indexOf below searches a list without the moved entry.
                    // It is then reinserted by the same rule as in onChildAdded.
                    mModels.remove(index);
                    mKeys.remove(index);
                    if (previousChildName == null) {
                        mModels.add(0, newModel);
                        mKeys.add(0, key);
                    } else {
                        int previousIndex = mKeys.indexOf(previousChildName);
                        int nextIndex = previousIndex + 1;
                        if (nextIndex == mModels.size()) {
                            mModels.add(newModel);
                            mKeys.add(key);
                        } else {
                            mModels.add(nextIndex, newModel);
                            mKeys.add(nextIndex, key);
                        }
                    }

                    notifyDataSetChanged();
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }

            });
        }


        /**
         * Clean up our ChildEventListener by removing it
         */
        public void cleanup() {
            // We're being destroyed, let go of our mListener and forget about all of the mModels
            mRef.removeEventListener(mListener);
            // Detaches the listener and empties both lists. Called from onStop; onResume listens
            // again.
            mModels.clear();
            mKeys.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mModels.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ObjectHolder holder, int position) {
            holder.bindObject(mModels.get(position));
        }

        @Override
        @NonNull
        public ObjectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row layout comes from the subclass. It is inflated with the parent so it gets
            // layout params, but it is not attached.
            View rowView = LayoutInflater.from(getActivity()).inflate(getItemLayout(), parent, false);
            return new ObjectHolder(rowView);
        }

        public void setModels(List<T> models) {
            mModels = models;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, no updates arrive and the list stays empty until onResume subscribes
        // again.
        adapter.cleanup();
    }

    /**
     * Author of superObject. onClick reads it, and sendEmote sends it as the body of a hug.
     */
    protected abstract String getAuthor();

    private ValueEventListener mConnectedListener;

    protected Firebase firebase;

    private SharedPreferences prefs;
}
