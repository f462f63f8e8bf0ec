/*
 * Shows a cancelable horizontal progress dialog for a download and reports a cancel to the hosting
 * activity. onCreateDialog builds one ProgressDialog from the title, message, max and dataset
 * arguments and keeps it in a static field that all instances share. updateProgress and getDialog
 * act on that shared dialog until onDestroy clears it. onAttach requires the activity to implement
 * CancelListener, which onCancel calls.
 */
package jp.jalvedor.android.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.Serializable;

public class ProgressDialogFragment extends DialogFragment {
    private static final String TAG = ProgressDialogFragment.class.getSimpleName();

    public static final String TITLE = "Title";
    public static final String MESSAGE = "Message";
    public static final String MAX = "Max";
    public static final String DATASET = "dataset";

    /**
     * Shared by all instances. While it is non-null, onCreateDialog returns it unchanged, so a
     * later instance's arguments are not applied until onDestroy resets it.
     */
    private static ProgressDialog progressDialog;
    private CancelListener listener;
    private String dataset;

    public interface CancelListener extends Serializable {
        void downloadSurfaceFileCanceled(File dir, String dataset);
    }

    public ProgressDialogFragment() {
    }

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (progressDialog != null) {
            return progressDialog;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getArguments().getString(TITLE));
        progressDialog.setMessage(getArguments().getString(MESSAGE));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(getArguments().getInt(MAX));
        progressDialog.setProgress(0);
        progressDialog.setCancelable(true);
        // A null format hides the current/max number text beside the bar.
        progressDialog.setProgressNumberFormat(null);
        // Only logged here; onCancel reads the dataset from the arguments again.
        dataset = getArguments().getString("dataset");
        Log.d(TAG, String.format("onCreateDialog dataset=%s", dataset));

        return progressDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");

        if (activity instanceof CancelListener) {
            listener = (CancelListener) activity;
        } else {
            throw new ClassCastException("activity が CancelListener を実装していません.");
        }
    }

    /**
     * Does nothing when no dialog exists, for example before onCreateDialog or after onDestroy.
     */
    public void updateProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    public Dialog getDialog() {
        // Returns the shared static dialog rather than the dialog DialogFragment tracks itself.
        return progressDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressDialog = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(TAG, String.format("onCancel dataset=%s cancel=%s", getArguments().getString("dataset"), getArguments().getBoolean("cancel", true) ? "Y" : "N"));
        // The optional "cancel" argument defaults to true when absent; when false, a cancel is
        // only logged. The listener gets a null directory and the dataset argument.
        if (getArguments().getBoolean("cancel", true)) {
            listener.downloadSurfaceFileCanceled(null, getArguments().getString("dataset"));
        }
    }
}
