/*
 * Shows a loading dialog whose cancellability is stored in the fragment arguments. When a
 * cancellable dialog is cancelled, it notifies the hosting activity, which must implement
 * CancelListener or attaching fails. onCreateDialog returns the static progressDialog when it is
 * non-null, and onDestroy clears it.
 */
package jp.jalvedor.android.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

import jp.jalvedor.android.railwaymap.R;

/**
 * 通信中を表すローディングダイアログ
 *
 */
public class LoadingDialogFragment extends DialogFragment implements
		DialogInterface.OnCancelListener {

	private static final String TAG = "LoadingDialogFragment";

	private static ProgressDialog progressDialog;

	private CancelListener listener;

	public static LoadingDialogFragment newInstance(String title,
			String message, Boolean isCancelable, Serializable cancelListener) {
		LoadingDialogFragment fragment = new LoadingDialogFragment();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putBoolean("cancel", isCancelable);
		// The cancel listener is stored only for cancellable dialogs.
		if (isCancelable) {
			args.putSerializable("Cancel_Listener", cancelListener);
		}

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Dialogがすでにあるか判定
		if (progressDialog != null) {
			return progressDialog;
		}
		// インスタンス生成
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_LoadingDialog);
		// A missing "cancel" argument defaults to cancellable. The fragment and the dialog both
		// get the same setting, along with touch-outside cancelling.
		boolean cancelable = getArguments().getBoolean("cancel", true);
		setCancelable(cancelable);
		// ダイアログ枠外をタップされた時にキャンセルが行われる. false:キャンセルしない trueキャンセルする
		dialog.setCanceledOnTouchOutside(cancelable);
		// キャンセル可否を設定する
		dialog.setCancelable(cancelable);

		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		return dialog;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with no parent, so the layout's root parameters are not applied
		// against a container.
		return inflater.inflate(R.layout.loading_dialog, null);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		// コンテキスト(アクティビティ)がリスナーを実装しているかをチェック
		if (!(activity instanceof CancelListener)) {
			throw new ClassCastException("activity が CancelListener を実装していません.");
		}
		// リスナーインスタンスを取得
		listener = (CancelListener) activity;

	}

	/**
	 * Returns the dialog built in onCreateDialog.
	 */
	@Override
	public Dialog getDialog() {
		return super.getDialog();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing the shared static ensures that a later instance builds a fresh dialog.
		progressDialog = null;
	}

	/**
	 * 途中でダイアログがcancelされた場合
	 *
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		boolean cancelable = false;

		Bundle args = getArguments();
		// The argument is checked again so that a non-cancellable dialog never notifies the
		// activity.
		cancelable = args.getBoolean("cancel", true);

		if (cancelable) {
			listener.onLoaderCanceled();
		}
	}

	/**
	 * ログ出力のみ行う
	 */
	public void setOnCancelListener(
			DialogInterface.OnCancelListener cancelListener) {
		// The passed listener is not stored; cancel events go only through onCancel.
		Log.d(TAG, "setOnCancelListener");
	}

	/**
	 * カスタムダイアログをキャンセルするインターフェース
	 *
	 */
	public interface CancelListener extends Serializable {
		public void onLoaderCanceled();
	}
}
