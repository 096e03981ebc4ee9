/*
 * Shows one page of a four-page welcome pager. The page index passed to newInstance picks the
 * title, text and image, and lights one progress dot. The left and right arrows send the
 * neighbouring index to the host activity through OnWelcomeSplashSwipeListener, which does the
 * actual page change.
 */
package com.qualevik.vaultx.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.api.ui.robosherlock.fragment.RoboSherlockFragment;
import com.zenrivio.personallocker.R;

import roboguice.inject.InjectView;

public class WelcomeSplashFragment extends RoboSherlockFragment implements View.OnClickListener {
	/**
	 * The page index. Only 0 to 3 set content; any other value leaves the layout's defaults.
	 */
	int mNum;
	
    @InjectView(R.id.imgBtnLeft) ImageButton imgBtnLeft;
    @InjectView(R.id.imgBtnRight) ImageButton imgBtnRight;
    @InjectView(R.id.tvTitle) TextView tvTitle;
    @InjectView(R.id.tvInfo) TextView tvInfo;
    @InjectView(R.id.ivIcons) ImageView ivIcons;
    @InjectView(R.id.progressIconFirst) ImageView progressIconFirst;
    @InjectView(R.id.progressIconSecond) ImageView progressIconSecond;
    @InjectView(R.id.progressIconThird) ImageView progressIconThird;
    @InjectView(R.id.progressIconFourth) ImageView progressIconFourth;
    
    /**
     * The host activity must implement this interface; onAttach enforces it.
     */
    public interface OnWelcomeSplashSwipeListener {
        public void onPagerChange(int position);
    }
    private OnWelcomeSplashSwipeListener mCallback;
    
    /**
     * The index is stored in the arguments bundle, which Android keeps when it re-creates the
     * fragment; onCreate reads it back.
     */
    public static WelcomeSplashFragment newInstance(int num) {
    	WelcomeSplashFragment f = new WelcomeSplashFragment();

        // Supply num input as an int as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // that names the activity.
            mCallback = (OnWelcomeSplashSwipeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWelcomeSplashSwipeListener");
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the index defaults to 1, so the second page is shown.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.welcome_splash_fragment, container, false);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		imgBtnLeft.setOnClickListener(this);
		imgBtnRight.setOnClickListener(this);
		
		//Change title, info and icon
		if(mNum == 0){
			// Only the first page hides the left arrow; no page hides the right arrow.
			imgBtnLeft.setVisibility(View.GONE);
			tvTitle.setText(R.string.welcome_first_screen_title);
			tvInfo.setText(R.string.welcome_first_screen_info);
			ivIcons.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_image_01));
			progressIconFirst.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.progress_on));
		}else if(mNum == 1){
			tvTitle.setText(R.string.welcome_second_screen_title);
			tvInfo.setText(R.string.welcome_second_screen_info);
			ivIcons.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_image_02));
			progressIconSecond.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.progress_on));
		}else if(mNum == 2){
			tvTitle.setText(R.string.welcome_third_screen_title);
			tvInfo.setText(R.string.welcome_third_screen_info);
			ivIcons.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_image_03));
			progressIconThird.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.progress_on));
		}else if(mNum == 3){
			tvTitle.setText(R.string.welcome_fourth_screen_title);
			tvInfo.setText(R.string.welcome_fourth_screen_info);
			ivIcons.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.welcome_image_04));
			progressIconFourth.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.progress_on));
		}
		
	}

	@Override
	public void onClick(View v) {
		// The new index is passed on without range checks. For example, the right arrow on page 3
		// reports 4, so the listener must handle values outside 0 to 3.
		if(v == imgBtnLeft){
			mCallback.onPagerChange(mNum - 1);
		}else if(v == imgBtnRight){
			mCallback.onPagerChange(mNum + 1);
		}
	}
}
