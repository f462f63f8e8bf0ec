/*
 * Builds a message or list dialog entirely from fragment arguments and reports clicks back to the
 * host activity through the fragment's tag. onAttach requires the host to implement both the
 * button listener and CommonDialogFragment's item listener. onCreateDialog shows the list when an
 * items array is present and the message otherwise. It adds only the buttons that have a label,
 * and all buttons share one click handler.
 */
package jp.jalvedor.android.http;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

/**
 * メッセージダイアログ
 * <p>
 * Arguments: "title", "message", the button labels "positive", "negative", "neutral" (a button
 * without a label is not shown) and "items" (a String[] shown as a list instead of the message).
 * A button goes to the host's onDialogButtonClick with the fragment's tag and
 * DialogInterface.BUTTON_*, a list item to its onDialogItemClick.
 */
public class MessageDialogFragment extends DialogFragment {

    private static final String TAG = "MessageDialogFragment";

    public interface OnDialogButtonClickListener {
        void onDialogButtonClick(String tag, AlertDialog dialog, int which);
    }
    private OnDialogButtonClickListener mOnDialogButtonClickListener;
    private CommonDialogFragment.OnDialogItemClickListener mOnDialogItemClickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        try {
            // The host must implement both interfaces even when the dialog uses only buttons, or
            // only a list.
            mOnDialogButtonClickListener = (OnDialogButtonClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("context が OnDialogButtonClickListener を実装していません.");
        }
        try {
            mOnDialogItemClickListener = (CommonDialogFragment.OnDialogItemClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("context が OnDialogItemClickListener を実装していません.");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the dialog still builds, with no title, no message and no buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final String title = args.getString("title");
        final String[] items = args.getStringArray("items");
        Log.d(TAG, String.format("onCreateDialog tag=%s title=%s", getTag(), title));

        // One handler serves all three buttons; which is the platform's BUTTON_POSITIVE (-1),
        // BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3).
        DialogInterface.OnClickListener onButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, String.format("onClick tag=%s which=%d", getTag(), which));
                mOnDialogButtonClickListener.onDialogButtonClick(getTag(), (AlertDialog) dialog, which);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title);
        if (items != null) {
            // The message is ignored whenever items are given.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, String.format("onClick tag=%s item=%d", getTag(), which));
                    // which is the row index, and the label is read from the same array, so they
                    // match.
                    mOnDialogItemClickListener.onDialogItemClick(getTag(), (AlertDialog) dialog, items[which], which);
                }
            });
        } else {
            builder.setMessage(args.getString("message"));
        }
        // The test is for null only, so an empty string still adds a button with no text.
        if (args.getString("positive") != null) {
            builder.setPositiveButton(args.getString("positive"), onButton);
        }
        if (args.getString("negative") != null) {
            builder.setNegativeButton(args.getString("negative"), onButton);
        }
        if (args.getString("neutral") != null) {
            builder.setNeutralButton(args.getString("neutral"), onButton);
        }
        return builder.create();
    }
}
