/*
 * Displays a loading overlay in a container and loops animations on its logo until hidden. The
 * constructor swaps the container's children for an inflated loader, hides it, and builds a
 * rotation and a short bounce that both report to this listener. show() starts the loop, each
 * animation end re-enters animate() for the next step, and hide() stops the chain and resets the
 * count.
 */
package io.garvilin.android.utility;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.R;

import java.util.Random;

public class WebViewLoader implements Animator.AnimatorListener {

	private EVOActivity mActivity;
	
	private ViewGroup mContainer;
	private View mLoader;
	private View mLogo;
	private TextView mLoadingText;
	private ObjectAnimator mAnimator;
	private ObjectAnimator mBounceAnimator;
	
	private boolean mShouldAnimate = false;
	private boolean mIsFinished = true;
	private boolean mIsBounceComplete = true;
	private int mAnimationCount = 0;
	private Random mRandom;
	private String mLoadingMessages[] = {
			"Loading... please wait.",
			"Hang in there... still loading.",
			"Wow, you have really soft hands! (loading...)",
			"Poor internet connection? (loading...)",
			"Hope your day is bright! Still loading...",
			"Pick a number between 1 and 100! (loading...)",
			"You have amazing eyes (we're still loading)."
			};
	
	public WebViewLoader(EVOActivity activity, ViewGroup container) {
		mRandom = new Random();
		mActivity = activity;
		mContainer = container;
		
		mContainer.removeAllViews();
		mLoader = activity.getLayoutInflater().inflate(R.layout.webview_loader, container, false);
		
		mContainer.addView(mLoader);
		mContainer.setVisibility(View.GONE);
		
		mLogo = mLoader.findViewById(R.id.loading_logo);
		mLoadingText = (TextView)mLoader.findViewById(R.id.loading_text);
		
		mAnimator = ObjectAnimator.ofFloat(mLogo, "rotation", 0f, 360f).setDuration(2500);
		mAnimator.setStartDelay(500);
		mAnimator.setRepeatCount(0);
		mAnimator.addListener(this);
		
		Resources res = activity.getResources();
		// Scales 10dp to pixels for the bounce height, e.g. 20px at density 2.
		float pixels = 10f * res.getDisplayMetrics().density;
		
		mBounceAnimator = ObjectAnimator.ofFloat(mLogo, "translationY", 0f, -pixels, 0f).setDuration(300);
		mBounceAnimator.addListener(this);
		
	}
	
	public void show() {
		mContainer.setVisibility(View.VISIBLE);

		if(!mShouldAnimate) {
			mShouldAnimate = true;
			animate();
		}
	}
	
	public void animate() {

		if(mShouldAnimate) {
			
			// mIsFinished stays false while any animation runs, so a show() after hide() during an
			// animation does not start a second one; the running animation's end resumes the loop.
			if(mIsFinished) {
				
				// Steps run as rotate, rotate, bounce, then a new random message with a rotate,
				// and repeat: counts 0 and 1 rotate, count 2 first bounces with the flag cleared,
				// then on re-entry rotates and swaps the text.
				if(mAnimationCount%2 == 0 && mAnimationCount != 0 && mIsBounceComplete) {
					mBounceAnimator.start();
					mIsBounceComplete = false;
				}
				else {
					
					if(mAnimationCount%2 == 0 && mAnimationCount != 0) {
						// The bound 7 matches the message array length.
						mLoadingText.setText(mLoadingMessages[mRandom.nextInt(7)]);
					}

					mAnimator.start();
					mAnimationCount++;
					mIsBounceComplete = true;
				}
			}
		}
	}
	
	public void hide() {
		// Stops the animation loop after the current animation ends.
		mContainer.setVisibility(View.GONE);
		mShouldAnimate = false;
		mIsBounceComplete = true;
		mAnimationCount = 0;
	}

	@Override
	public void onAnimationCancel(Animator animation) {}

	@Override
	public void onAnimationEnd(Animator animation) {
		mIsFinished = true;
		animate();
	}

	@Override
	public void onAnimationRepeat(Animator animation) {}

	@Override
	public void onAnimationStart(Animator animation) {
		mIsFinished = false;
	}
}
