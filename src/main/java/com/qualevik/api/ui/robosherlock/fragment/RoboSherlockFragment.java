package com.qualevik.api.ui.robosherlock.fragment;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

import roboguice.RoboGuice;

/**
 * A SherlockFragment with RoboGuice 2.0 injection, as roboguice's RoboFragment: members are
 * injected in onCreate and @InjectView fields in onViewCreated.
 */
public abstract class RoboSherlockFragment extends SherlockFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
	}
}
