/*
 * Runs the welcome pager and ends it once the user goes past page 3. Two paths lead to
 * saveWelcomeCompletedPrefs: a page listener that spots repeated scrolling on page 3, and
 * onPagerChange calls from the page fragments. That method stores the "welcome.splash" flag,
 * returns RESULT_OK with a completion code and finishes.
 */
package com.qualevik.vaultx.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.qualevik.Settings;
import com.qualevik.api.ui.robosherlock.activity.RoboSherlockFragmentActivity;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.vaultx.adapters.WelcomeSplashAdapter;
import com.qualevik.vaultx.ui.fragments.WelcomeSplashFragment;
import com.zenrivio.personallocker.R;

public class WelcomeSplashActivity extends RoboSherlockFragmentActivity implements
WelcomeSplashFragment.OnWelcomeSplashSwipeListener{
	static final int NUM_ITEMS = 10;
	private WelcomeSplashAdapter mAdapter;
	private Settings settings;
	private ViewPager mPager;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_splash);
		settings = new Settings(this);
		mAdapter = new WelcomeSplashAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Counts consecutive scroll callbacks reported at position 3; a callback at any other
			// position resets it to 0.
			int pagerCounter = 0;
	        public void onPageScrollStateChanged(int state) {
	            // For example, two callbacks at position 3 and then a settle to idle gives a
	            // counter of 2 > 1, which completes the welcome; a single callback (counter 1)
	            // does not.
	            if (state == ViewPager.SCROLL_STATE_IDLE && pagerCounter > 1) {
	            	saveWelcomeCompletedPrefs();
	            }
	        }

	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	        	if (position == 3) {
	        		pagerCounter++;
	        	} else {
	        		pagerCounter = 0;
	        	}
	        }

	        public void onPageSelected(int position) {
	        }
	    });		
		mPager.setCurrentItem(0);
	}

	@Override
	public void onPagerChange(int position) {
		// Negative positions are ignored, positions 0 to 3 move the pager there, and anything
		// above 3 (e.g. 4) completes the welcome.
		if (position >= 0) { 
			if (position > 3) { 
				saveWelcomeCompletedPrefs();
			} else {
				mPager.setCurrentItem(position);
			}
		}
	}
	
	private void saveWelcomeCompletedPrefs() {
		settings.setBoolean("welcome.splash", true); 
		// The launching intent is reused as the result data, so the caller gets its original
		// extras plus the completion code.
		Intent i = getIntent();
        i.putExtra("welcomesplashcompleted", Constants.WELCOME_SPLASH_ACTIVITY_COMPLETED_CODE);
		setResult(RESULT_OK, i);
		finish();
	}
}
