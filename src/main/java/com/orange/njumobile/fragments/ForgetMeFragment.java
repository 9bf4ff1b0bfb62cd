/*
 * Shows a title-less confirmation dialog for the forget-me action. The caller registers a
 * ForgetMeListener before showing it. The accept button calls onForgetMe and then dismisses the
 * dialog, while the deny button only dismisses it.
 */
package com.orange.njumobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.orange.njumobile.R;
import com.orange.njumobile.controller.TypefaceHolder;

public class ForgetMeFragment extends DialogFragment {
	private ImageButton btnAccept;
	private ImageButton btnDeny;
	private ForgetMeListener mListener;

	public void setOnForgetMeListener(ForgetMeListener listener) {
		this.mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View v = inflater.inflate(R.layout.forget_me_fragment, null);

		builder.setView(v);

		TextView title = (TextView) v.findViewById(R.id.forget_me_title);
		// Only the title gets the Crocante typeface; the other texts keep the layout's font.
		TypefaceHolder.setCrocanteTypeface(getActivity(), title);

		btnAccept = (ImageButton) v.findViewById(R.id.btn_forget_me_accept);
		// Both buttons share one listener class, which branches on the clicked view's id.
		btnAccept.setOnClickListener(new ForgetMeClickListener());

		btnDeny = (ImageButton) v.findViewById(R.id.btn_forget_me_deny);
		btnDeny.setOnClickListener(new ForgetMeClickListener());

		Dialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Clears the listener after a dismissal through this method, so no further callback
		// reaches it.
		if (mListener != null) {
			mListener = null;
		}
	}

	private class ForgetMeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_forget_me_accept:
					// The listener is called before the dismiss, so onForgetMe runs while the
					// dialog is still showing; a missing listener only skips the callback.
					if (mListener != null) {
						mListener.onForgetMe();
					}
					getDialog().dismiss();
					break;
				case R.id.btn_forget_me_deny:
					getDialog().dismiss();
					break;
			}
		}
	}

	public interface ForgetMeListener {
		void onForgetMe();
	}
}
