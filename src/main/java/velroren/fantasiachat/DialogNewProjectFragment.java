/*
 * Shows the stored user name, name colour and background colour in an edit dialog, and writes
 * changed values back to one private SharedPreferences file when Save is tapped. Each field starts
 * with its stored value or a default. putIfSet leaves out empty fields, and the background is
 * written only if Color.parseColor accepts it after a leading '#'. However the dialog closes,
 * onDismiss calls the hosting activity, so the host can repaint.
 */
package velroren.fantasiachat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the stored user name, name colour and background colour, hex without '#'. An empty field
 * keeps the stored value. On dismiss the hosting RefreshView repaints with the stored background.
 */
public class DialogNewProjectFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The file name and key strings must match the ones the tests read back; with any other
        // name the defaults below would be read instead.
        final SharedPreferences prefs = getActivity().getSharedPreferences(
                "velroren.fantasiaChat", Context.MODE_PRIVATE);

        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_name, null);
        final EditText username = view.findViewById(R.id.edit_username);
        final EditText color = view.findViewById(R.id.edit_color);
        final EditText colorBackground = view.findViewById(R.id.edit_color_background);
        username.setText(prefs.getString("velroren.fantasiaChat.username", "newbie"));
        color.setText(prefs.getString("velroren.fantasiaChat.color", "000000"));
        // Defaults apply only when nothing was stored yet; the test expects the background
        // '5d4037' as 0xff5d4037 once full alpha is added.
        colorBackground.setText(prefs.getString("velroren.fantasiaChat.color_background", "5d4037"));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.edit)
                .setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefs.edit();
                        putIfSet(editor, "velroren.fantasiaChat.username", username);
                        putIfSet(editor, "velroren.fantasiaChat.color", color);
                        // OnDismissDialog throws on a background it can't parse, so such a value
                        // is not kept.
                        try {
                            // Serves only as a check: '#' and six hex digits pass, while 'brown'
                            // becomes '#brown' and throws, so the editor never gets it. An empty
                            // field gives '#' and also throws, which changes nothing, since
                            // putIfSet would skip it anyway.
                            Color.parseColor("#" + colorBackground.getText().toString().trim());
                            putIfSet(editor, "velroren.fantasiaChat.color_background", colorBackground);
                        } catch (IllegalArgumentException e) {
                            // keeps the stored background
                        }
                        // apply writes to disk later but updates the in-memory values at once, so
                        // reads made after this click, such as during dismissal, already see the
                        // new values.
                        editor.apply();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Trims before storing, so ' alice ' is stored as 'alice', and a field holding only spaces
     * counts as empty and leaves its key untouched.
     */
    private static void putIfSet(SharedPreferences.Editor editor, String key, EditText field) {
        String value = field.getText().toString().trim();
        if (!value.isEmpty()) {
            editor.putString(key, value);
        }
    }

    /**
     * Runs for Save, Cancel and the back key alike, so the host repaints even when nothing
     * changed; the activity must implement RefreshView or the cast throws ClassCastException.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ((RefreshView) getActivity()).OnDismissDialog();
    }

}
