/*
 * Builds the about screen. Two buttons open policy documents through PolicyDocumentClickListener,
 * using addresses from string resources. An info button opens a ComscoreInfoFragment dialog. A
 * checkbox both shows and changes the NjuComScore active state. Every view is looked up and wired
 * in onCreateView, and the checkbox listener is attached before the box's initial state is
 * applied.
 */
package com.orange.njumobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.orange.njumobile.R;
import com.orange.njumobile.controller.TypefaceHolder;
import com.orange.njumobile.interfaces.PolicyDocumentClickListener;
import com.orange.njumobile.utils.NjuComScore;

public class AboutFragment extends Fragment {
	private Button mBtnPrivatePolicyLink;
	private Button mBtnRegulationsLink;
	private CheckBox mComScoreCheck;
	private ImageButton mBtnComScoreInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		mBtnPrivatePolicyLink = (Button) view.findViewById(R.id.btn_private_policy_link);
		mBtnPrivatePolicyLink.setOnClickListener(new PolicyDocumentClickListener(getActivity(), getResources().getString(R.string.policy_url)));

		mBtnComScoreInfo = (ImageButton) view.findViewById(R.id.btn_comscore_info);
		mBtnComScoreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayComscoreInfo();
			}
		});

		mBtnRegulationsLink = (Button) view.findViewById(R.id.btn_regulations_link);
		mBtnRegulationsLink.setOnClickListener(new PolicyDocumentClickListener(getActivity(), getResources().getString(R.string.service_regulation)));

		mComScoreCheck = (CheckBox) view.findViewById(R.id.cb_comscore_accept);
		final float scale = getResources().getDisplayMetrics().density;
		// Adds 10 dp to the left padding, converted to pixels and rounded by adding 0.5 before the
		// int cast: at density 2.0 that is (int)(20.5) = 20 px, and at 1.5 it is (int)(15.5) = 15
		// px.
		mComScoreCheck.setPadding(mComScoreCheck.getPaddingLeft() + (int) (10.0f * scale + 0.5f), mComScoreCheck.getPaddingTop(), mComScoreCheck.getPaddingRight(), mComScoreCheck.getPaddingBottom());
		// Each check change is written straight to NjuComScore, so the box and the stored state
		// stay in step.
		mComScoreCheck.setOnCheckedChangeListener(new ComScoreActiveListener());

		boolean isAccepted = NjuComScore.getInstance(getActivity()).isComScoreActive();
		// The listener is already attached, so applying a value that differs from the box's
		// current state fires onCheckedChanged and writes that same value back to NjuComScore.
		mComScoreCheck.setChecked(isAccepted);
		TypefaceHolder.setCrocanteTypeface(getActivity(), mBtnPrivatePolicyLink, mBtnRegulationsLink);
		return view;
	}

	private class ComScoreActiveListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			NjuComScore.getInstance(getActivity()).setComScoreState(isChecked);
		}
	}

	private void displayComscoreInfo() {
		ComscoreInfoFragment comscoreInfo = new ComscoreInfoFragment();
		// Shown through the activity's support fragment manager under a fixed tag.
		comscoreInfo.show(getActivity().getSupportFragmentManager(), "Comscore info");
	}
}
