package com.qualevik.api.ui.robosherlock.fragment;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockListFragment;

import roboguice.RoboGuice;

/**
 * A SherlockListFragment with RoboGuice 2.0 injection, as roboguice's RoboListFragment: members
 * are injected in onCreate and @InjectView fields in onViewCreated.
 */
public abstract class RoboSherlockListFragment extends SherlockListFragment {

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
