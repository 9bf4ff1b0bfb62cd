/*
 * Shows a title-less dialog through which a LoginActivity gets the service regulations accepted.
 * The accept button image follows a checkbox. Pressing accept while the box is checked stores true
 * under LoginActivity.SERVICE_REGULATION_DIALOG, calls the RegulationAcceptListener and dismisses
 * the dialog. Pressing deny or the back key dismisses the dialog and finishes the hosting
 * activity. The last 17 characters of the description become a coloured link that downloads the
 * regulations through PolicyDownloader.
 */
package com.orange.njumobile.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.orange.njumobile.R;
import com.orange.njumobile.activities.LoginActivity;
import com.orange.njumobile.controller.TypefaceHolder;
import com.orange.njumobile.downloaders.PolicyDownloader;
import com.orange.njumobile.exception.NjuException;
import com.orange.njumobile.utils.Log;
import com.orange.njumobile.utils.SharedPrefs;

/**
 * This fragment holds DialogPopup for acceptance regulations and policies
 */
public class RegulationFragment extends DialogFragment {
	private CheckBox cbConditionAccept;             // Check if user accepts regulations
	private ImageButton btnAccept;
	private ImageButton btnDeny;
	private SharedPrefs sharedPrefs;                // SharedPrefs instance for storing 'accepted regulations' state

	/**
	 * Hosting LoginActivity, finished when regulations are denied
	 */
	private LoginActivity mHostingActivity;
	private RegulationAcceptListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View v = inflater.inflate(R.layout.service_regulation_fragment, null);

		builder.setView(v);

		TextView title = (TextView) v.findViewById(R.id.regulation_title);
		TypefaceHolder.setCrocanteTypeface(getActivity(), title);

		TextView description = (TextView) v.findViewById(R.id.regulation_description);
		// Replaces the layout's text with a spannable copy whose tail is clickable.
		description.setText(underlinePartOfDescription(description.getText().toString()));
		// A transparent highlight keeps the link from being painted with a highlight box when it
		// is tapped.
		description.setHighlightColor(Color.TRANSPARENT);
		// LinkMovementMethod is required for the ClickableSpan to receive taps at all.
		description.setMovementMethod(LinkMovementMethod.getInstance());

		btnAccept = (ImageButton) v.findViewById(R.id.btn_regulation_accept);
		btnAccept.setOnClickListener(new RegulationClickListener());

		btnDeny = (ImageButton) v.findViewById(R.id.btn_regulation_deny);
		btnDeny.setOnClickListener(new RegulationClickListener());

		cbConditionAccept = (CheckBox) v.findViewById(R.id.cb_regulation_service);
		// add 10 dp to the checkbox's left padding
		final float scale = getResources().getDisplayMetrics().density;
		cbConditionAccept.setPadding(cbConditionAccept.getPaddingLeft() + (int) (10.0f * scale + 0.5f), cbConditionAccept.getPaddingTop(), cbConditionAccept.getPaddingRight(), cbConditionAccept.getPaddingBottom());
		cbConditionAccept.setOnCheckedChangeListener(new RegulationCheckedChange());
		// Needed because the change listener fires only on later changes, so the image must be
		// matched to the initial state here.
		setBtnAcceptStateOnStart(cbConditionAccept.isChecked());

		try {
			// If SharedPrefs cannot be created, the error is only logged; accepting still works,
			// but nothing is stored.
			sharedPrefs = new SharedPrefs(getActivity());
		} catch (NjuException exc) {
			Log.e(this, "Error creating sharedPrefs");
		}

		Dialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Replaces the default back-key cancel with the listener below, which also finishes the
		// host.
		dialog.setOnKeyListener(
				new RegulationDialogCancelListener());

		return dialog;
	}

	public interface RegulationAcceptListener {
		void regulationAccepted();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that is not a LoginActivity fails here with a rethrown ClassCastException.
			mHostingActivity = (LoginActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (mListener != null) {
			mListener = null;
		}
	}

	/**
	 * Set the accept button image depending on the checkbox state
	 */
	private void setBtnAcceptStateOnStart(boolean isChecked) {
		if (isChecked) {
			btnAccept.setImageResource(R.drawable.akceptuje);
		} else {
			btnAccept.setImageResource(R.drawable.akceptuje_off);
		}
	}

	/**
	 * Take part of text and make it a link
	 */
	private SpannableString underlinePartOfDescription(String text) {
		// The text must have at least 17 characters, since a negative start offset makes setSpan
		// throw. For a 60-character text, both spans cover characters 43 to 60.
		SpannableString spanStr = new SpannableString(text);
		ForegroundColorSpan colorSpan;
		RegulationDocumentSpan regulationLink = new RegulationDocumentSpan();
		spanStr.setSpan(regulationLink, text.length() - 17, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// Colour given as red 230, green 230, blue 0.
		colorSpan = new ForegroundColorSpan(Color.rgb(230, 230, 0));
		spanStr.setSpan(colorSpan, text.length() - 17, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return spanStr;
	}

	/**
	 * Check if user accepted regulations
	 */
	private boolean isRegulationAccepted() {
		// Saves the checkbox state under the same key whether it is true or false, whenever
		// SharedPrefs exists, and returns that state, so each call overwrites the stored value.
		if (cbConditionAccept.isChecked()) {
			if (sharedPrefs != null) {
				sharedPrefs.Save(LoginActivity.SERVICE_REGULATION_DIALOG, true);
			}
			return true;
		} else {
			if (sharedPrefs != null) {
				sharedPrefs.Save(LoginActivity.SERVICE_REGULATION_DIALOG, false);
			}
			return false;
		}
	}

	/**
	 * Handle link for regulations
	 */
	private class RegulationDocumentSpan extends ClickableSpan {
		@Override
		public void onClick(View widget) {
			Log.d(this, "Text was clicked");
			// The download is started with the hosting LoginActivity and the regulation address
			// from the string resources.
			PolicyDownloader policyDownloader = new PolicyDownloader(mHostingActivity);
			policyDownloader.execute(getResources().getString(R.string.service_regulation));
		}
	}

	public void setOnRegulationAcceptListener(RegulationAcceptListener listener) {
		this.mListener = listener;
	}

	/**
	 * Listener when CheckBox is checked
	 */
	private class RegulationCheckedChange implements CompoundButton.OnCheckedChangeListener {

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				btnAccept.setImageResource(R.drawable.akceptuje);
			} else {
				btnAccept.setImageResource(R.drawable.akceptuje_off);
			}
		}
	}

	/**
	 * Finishes the hosting activity when the back key is released
	 */
	private class RegulationDialogCancelListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returns true for every key, so all key events are consumed. The back key acts only
			// on its release, and its press is swallowed so the dialog's own cancel does not run.
			if ((keyCode == KeyEvent.KEYCODE_BACK)) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (mHostingActivity != null) {
						mHostingActivity.finish();
					}
					dialog.dismiss();
				}
			}
			return true;
		}
	}

	private class RegulationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_regulation_accept:
					// While the box is unchecked, pressing accept only stores false. By the time
					// it is checked, mListener must have been set through
					// setOnRegulationAcceptListener.
					if (isRegulationAccepted()) {
						mListener.regulationAccepted();
						RegulationFragment.this.getDialog().dismiss();
					}
					break;
				case R.id.btn_regulation_deny:
					// Dismisses before finishing the host; with no host, deny does nothing.
					if (mHostingActivity != null) {
						RegulationFragment.this.getDialog().dismiss();
						mHostingActivity.finish();
					}
					break;
			}
		}
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		// Delegates unchanged to DialogFragment.show and returns the committed transaction's
		// identifier.
		return super.show(transaction, tag);
	}
}
