/*
 * Shows the private-policy screen. The hosting activity, cast to TermPolicyAcceptable in onAttach,
 * is told whether the accept or the deny button was pressed, and an underlined link opens the
 * policy document. A potato image loops across the header: onResume posts an
 * ImageTransitionRunnable, which swaps in a frame animation and starts a 5-second translation.
 * That translation's end listener posts the runnable for the opposite leg, so the two legs
 * alternate without end. onPause stops the current frame animation.
 */
package com.orange.njumobile.fragments;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.njumobile.R;
import com.orange.njumobile.controller.TypefaceHolder;
import com.orange.njumobile.interfaces.PolicyDocumentClickListener;
import com.orange.njumobile.utils.GlobalHelper;
import com.orange.njumobile.utils.Log;

/**
 * In this fragment, user is able to read the private policy
 * and decide whether to accept it.
 */
public class PolicyFragment extends Fragment {

	private Button mBtnAcceptPolicy;
	private Button mBtnDenyPolicy;
	private TextView mPrivatePolicy;
	private TextView mHeaderText;
	private TermPolicyAcceptable mPolicyListener;
	private ImageView mPotatoImage;
	private FrameLayout mAnimationContainer;
	private AnimationDrawable potatoAnimation;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement TermPolicyAcceptable, the failure is only logged
			// and mPolicyListener stays null.
			mPolicyListener = (TermPolicyAcceptable) activity;
		} catch (ClassCastException exc) {
			Log.e(this, "Policy Fragment cast exception");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.private_policy_fragment, container, false);
		// The root claims every gesture that starts on it, so touches on empty areas do not reach
		// views beneath this fragment.
		v.setOnTouchListener(new PolicyFragmentTouchListener());
		mPotatoImage = (ImageView) v.findViewById(R.id.img_potato_animation);
		mPotatoImage.setBackgroundResource(R.drawable.potato_policy_animation);
		// The background must be an AnimationDrawable. The reference is kept so onResume and
		// onPause can start and stop it.
		potatoAnimation = (AnimationDrawable) mPotatoImage.getBackground();
		// An empty listener makes the image clickable, so taps on it are consumed and do nothing.
		mPotatoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { }
		});
		mAnimationContainer = (FrameLayout) v.findViewById(R.id.policy_header);
		mHeaderText = (TextView) v.findViewById(R.id.txt_policy_title);

		mPrivatePolicy = (TextView) v.findViewById(R.id.txt_policy_web_link);
		String privatePolicy = getResources().getString(R.string.private_policy);
		mPrivatePolicy.setText(GlobalHelper.createUnderlineText(privatePolicy));
		mPrivatePolicy.setOnClickListener(new PolicyDocumentClickListener(getActivity(), getResources().getString(R.string.policy_url)));

		mBtnAcceptPolicy = (Button) v.findViewById(R.id.btn_policy_accept);
		mBtnAcceptPolicy.setOnClickListener(new PolicyButtonsClickListener());

		mBtnDenyPolicy = (Button) v.findViewById(R.id.btn_policy_deny);
		mBtnDenyPolicy.setOnClickListener(new PolicyButtonsClickListener());

		TypefaceHolder.setCrocanteTypeface(getActivity(), mBtnAcceptPolicy, mBtnDenyPolicy, mHeaderText);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (potatoAnimation != null) {
			potatoAnimation.start();
		}
		if ((mPotatoImage != null) && (mAnimationContainer != null)) {
			// Posted rather than run directly, so the translation is built after layout, when
			// getLeft and getRight hold real positions.
			mPotatoImage.post(new ImageTransitionRunnable(true));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (potatoAnimation != null) {
			potatoAnimation.stop();
		}
	}

	private class PolicyButtonsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_policy_accept:
					// The host receives true for accept and false for deny; the fragment itself
					// neither closes nor stores anything.
					mPolicyListener.isPolicyAccept(true);
					break;
				case R.id.btn_policy_deny:
					mPolicyListener.isPolicyAccept(false);
					break;
			}
		}
	}

	public interface TermPolicyAcceptable {
		void isPolicyAccept(boolean isAccept);
	}

	private class PotatoAnimationListener implements Animation.AnimationListener {
		private boolean mReverse;

		public PotatoAnimationListener(boolean reverse) {
			this.mReverse = reverse;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Each leg's end posts the other leg: a listener built with true starts the backward
			// leg, and one built with false starts the forward leg.
			if (mReverse) {
				mPotatoImage.post(new ImageTransitionRunnable(false));
			} else {
				mPotatoImage.post(new ImageTransitionRunnable(true));
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	private class PolicyFragmentTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true for ACTION_DOWN claims the gesture, so its later events are delivered
			// to this view as well.
			return event.getAction() == MotionEvent.ACTION_DOWN;
		}
	}

	/*********** Potato animation drawing methods **************/
	public TranslateAnimation createImageTranslation(ImageView potatoImage, View container) {
		// Deltas are relative to the image's laid-out position. For an image spanning 0–100,
		// header text ending at 400 and a container ending at 1080, the move runs from 300 to 1080
		// px along x, with no vertical change.
		int potatoWidth = potatoImage.getRight() - potatoImage.getLeft();
		int startPosition = mHeaderText.getRight() - potatoWidth;
		int endPosition = container.getRight() - potatoImage.getLeft();
		final TranslateAnimation animation = new TranslateAnimation(startPosition, endPosition, 0, 0);
		// Linear speed over 5000 ms per leg, so a full round trip takes ten seconds.
		animation.setDuration(5000);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new PotatoAnimationListener(true));
		return animation;
	}

	/**
	 * Mirrors createImageTranslation, with the same two positions but start and end swapped, and a
	 * listener that posts the forward leg next.
	 */
	public TranslateAnimation createReverseImageTranslation(ImageView potatoImage, View container) {
		int potatoWidth = potatoImage.getRight() - potatoImage.getLeft();

		int startPosition = container.getRight() - potatoImage.getLeft();
		int endPosition = mHeaderText.getRight() - potatoWidth;

		final TranslateAnimation animation = new TranslateAnimation(startPosition, endPosition, 0, 0);
		animation.setDuration(5000);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new PotatoAnimationListener(false));
		return animation;
	}

	private class ImageTransitionRunnable implements Runnable {
		private boolean mReverse;

		public ImageTransitionRunnable(boolean reverse) {
			this.mReverse = reverse;
		}

		@Override
		public void run() {
			// A true flag gives the forward drawable and the move toward the container edge; false
			// gives the reverse drawable and the opposite move. Replacing the background yields a
			// new AnimationDrawable, so potatoAnimation is reassigned, which keeps onPause
			// stopping the one that is running.
			if (mReverse) {
				mPotatoImage.setBackgroundResource(R.drawable.potato_policy_animation);
				potatoAnimation = (AnimationDrawable) mPotatoImage.getBackground();
				potatoAnimation.start();
				mPotatoImage.startAnimation(createImageTranslation(mPotatoImage, mAnimationContainer));
			} else {
				mPotatoImage.setBackgroundResource(R.drawable.potato_policy_animation_reverse);
				potatoAnimation = (AnimationDrawable) mPotatoImage.getBackground();
				potatoAnimation.start();
				mPotatoImage.startAnimation(createReverseImageTranslation(mPotatoImage, mAnimationContainer));
			}
		}
	}
}
