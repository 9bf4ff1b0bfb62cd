/*
 * Shows a title-less yes/no dialog that reuses the forget-me layout, with its texts replaced by
 * charge-account strings and both button images shrunk to half size. The caller registers an
 * OpenChargeWebPageListener before showing the dialog. Only the yes button calls that listener,
 * and both buttons then dismiss the dialog.
 */
package com.orange.njumobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.orange.njumobile.R;

public class ChargeInfoFragment extends DialogFragment {
	private TextView mTitle;
	private TextView mDescription;
	/**
	 * Shows the "no" image and only closes the dialog.
	 */
	private ImageButton btnNo;
	/**
	 * Shows the "yes" image and is the one that notifies the listener.
	 */
	private ImageButton btnYes;
	private OpenChargeWebPageListener mListener;

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View v = inflater.inflate(R.layout.forget_me_fragment, null);

		builder.setView(v);

		mTitle = (TextView) v.findViewById(R.id.forget_me_title);
		mTitle.setText(getResources().getString(R.string.popup_charge_account_title));

		mDescription = (TextView) v.findViewById(R.id.forget_me_description);
		mDescription.setText(getResources().getString(R.string.popup_charge_account_description));

		// The reused layout keeps its forget_me ids, so the "no" button is bound to the accept id,
		// which the click listener treats as the closing-only branch.
		btnNo = (ImageButton) v.findViewById(R.id.btn_forget_me_accept);
		btnNo.setImageBitmap(scaleDrawable(R.drawable.bt_no));
		btnNo.setOnClickListener(new ChargeInfoClickListener());

		// Bound to the deny id, which the click listener treats as the branch that notifies
		// mListener.
		btnYes = (ImageButton) v.findViewById(R.id.btn_forget_me_deny);
		btnYes.setImageBitmap(scaleDrawable(R.drawable.bt_yes));
		btnYes.setOnClickListener(new ChargeInfoClickListener());

		Dialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Drops the listener reference once the fragment is dismissed through this method.
		if (mListener != null) {
			mListener = null;
		}
	}

	private class ChargeInfoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_forget_me_accept:
					getDialog().dismiss();
					break;
				case R.id.btn_forget_me_deny:
					// Null-checked so the dialog still closes when no listener was registered.
					if (mListener != null) {
						mListener.onOpenChargeWebPageAccepted();
					}
					getDialog().dismiss();
					break;
			}
		}
	}

	public void setOnOpenChargeWebPageListener(OpenChargeWebPageListener listener) {
		this.mListener = listener;
	}

	public interface OpenChargeWebPageListener {
		void onOpenChargeWebPageAccepted();
	}


	private Bitmap scaleDrawable(int drawableId) {
		// The drawable must be a BitmapDrawable, or the cast throws. The bitmap is then scaled
		// with filtering to half size by integer division, so 121×60 becomes 60×30.
		Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(getContext(), drawableId)).getBitmap();
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
	}
}
