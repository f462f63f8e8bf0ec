/*
 * Shows a list dialog built from fragment arguments. Each row is a label, optionally with a left
 * icon taken from the parallel icon array. The host activity must implement
 * OnDialogItemClickListener; onAttach checks this. onCreateDialog builds an ArrayAdapter that adds
 * the icons and wires row taps to the host, passing the fragment's tag so one host can tell
 * several dialogs apart.
 */
package jp.jalvedor.android.http;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * 一覧選択ダイアログ
 * <p>
 * Shows the strings of "list_items_string" as a list, each with the drawable of the same index in
 * "list_items_icon" (0 = no icon). A tap closes the dialog and hands the fragment's tag, the
 * dialog, the tapped label and its position to the host's onDialogItemClick.
 */
public class CommonDialogFragment extends DialogFragment {

    private static final String TAG = "CommonDialogFragment";

    public interface OnDialogItemClickListener {
        void onDialogItemClick(String tag, AlertDialog dialog, String title, int which);
    }
    /**
     * Set in onAttach and used only when a row is tapped.
     */
    private OnDialogItemClickListener mOnDialogItemClickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        try {
            // A host without the interface fails at attach time, with a message in place of the
            // plain cast error.
            mOnDialogItemClickListener = (OnDialogItemClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("context が OnDialogItemClickListener を実装していません.");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The label array sets the row count; the icon array may be missing or shorter.
        final String[] items = args.getStringArray("list_items_string");
        final int[] icons = args.getIntArray("list_items_icon");
        Log.d(TAG, String.format("onCreateDialog tag=%s items=%d", getTag(), items.length));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                // A missing icon array, or a position past its end, gives 0 (no drawable). For
                // example, three labels with two icons leave the third row without an icon.
                int icon = (icons != null && position < icons.length) ? icons[position] : 0;
                tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                // A gap of 8 dp, converted to pixels; for example, density 2.0 gives 16 px.
                tv.setCompoundDrawablePadding((int) (8 * getResources().getDisplayMetrics().density));
                return v;
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, String.format("onClick tag=%s which=%d", getTag(), which));
                        // The label comes from the same array the adapter shows, so which and the
                        // label always refer to the same row.
                        mOnDialogItemClickListener.onDialogItemClick(getTag(), (AlertDialog) dialog, items[which], which);
                    }
                })
                .create();
    }
}
