/*
 * Shows a title-less dialog inflated from the comScore info layout. Its single button only
 * dismisses it, and nothing is reported back to the caller; AboutFragment opens it from its info
 * button.
 */
package com.orange.njumobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.orange.njumobile.R;

public class ComscoreInfoFragment extends DialogFragment {
	private ImageButton mBtnAccept;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View v = inflater.inflate(R.layout.comscore_info_fragment, null);

		builder.setView(v);
		mBtnAccept = (ImageButton) v.findViewById(R.id.btn_comscore_ok);
		mBtnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		Dialog dialog = builder.create();
		// Applied to the created dialog so no title bar appears above the custom view.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
