package com.qualevik.identityx.ui.capture.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A step that only shows a message, for actions the app does not capture.
 */
public class TestFragment extends Fragment {

	private static final String MESSAGE = "message";

	public static TestFragment newInstance(String message) {
		TestFragment fragment = new TestFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setText(getArguments() != null ? getArguments().getString(MESSAGE) : null);
		return text;
	}
}
