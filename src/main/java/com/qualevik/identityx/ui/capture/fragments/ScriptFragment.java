/*
 * Runs the transaction's script and shows one child fragment per factor inside factorContainer.
 * The script runner calls back through IXFactorHandler: capturePrepare stores the factor and adds
 * a child fragment on the UI thread. When the child reports onFragmentCreated, it receives the
 * script and the factor, and then the script advances. Back presses pop the child back stack and
 * step the script back one factor. The system sound stream stays muted from onCreate until
 * onDestroy, and answered questions are kept in a list that children read and change through
 * ScriptController.
 */
package com.qualevik.identityx.ui.capture.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.script.IXDefaultScriptHandler;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorHandler;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorLayoutItem;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScript;
import com.qualevik.identityx.api.script.IXScriptRunner;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.vaultx.enums.FactorTypes;
import com.qualevik.vaultx.interfaces.FactorController;
import com.qualevik.vaultx.interfaces.ScriptController;
import com.zenrivio.personallocker.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class ScriptFragment extends CaptureBaseFragment implements IXFactorHandler, ScriptController {

	@InjectView(R.id.factorContainer)
	FrameLayout factorContainer;

	/**
	 * The child shown at the moment; set when a child is added and when back moves to the previous
	 * one.
	 */
	private FactorController childController;
	private IXFactor currentFactor;
	IXScriptRunner script;
	private static final String TAG = "Script";
	/**
	 * ArrayList allows duplicates; setQuestionRemoved drops only the first equal entry.
	 */
	private List<String> questionAnswered = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AudioManager audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		// Muted here and unmuted in onDestroy, so system sounds stay off for the fragment's whole
		// life.
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		AudioManager audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.script, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The script starts only once the view exists, because children are placed in
		// factorContainer.
		runScript();
	}

	public void runScript() {
		IXTransaction transaction = sessionState.getTransaction();
		try {
			// Any exception from building or running the script is only printed, and the outer
			// flow is not advanced.
			script = new IXScriptRunner(transaction);
			script.run(new IXDefaultScriptHandler(this) {
				@Override
				public void scriptStarted(IXScript script) {
				}

				@Override
				public void scriptCompleted(IXScript script, boolean cancelled) {
					// The outer flow moves on when the script ends, whether or not it was
					// cancelled.
					ScriptFragment.this.controller.next();
				}

				@Override
				public boolean isSupported(IXFactor factor) {
					// Every factor is reported as supported.
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onBackPressed() {
		boolean handled= false;
		FragmentManager fm = getChildFragmentManager();
		// At least two entries are needed. Example: with entries A and B, A (index count-2)
		// becomes current and B (index count-1) is popped.
		if (fm.getBackStackEntryCount() > 1) {

			FragmentManager.BackStackEntry shownEntry = fm
					.getBackStackEntryAt(fm.getBackStackEntryCount() - 2);
			CaptureBaseFragment fragmentTobeShown = (CaptureBaseFragment) fm
					.findFragmentByTag(shownEntry.getName());
			childController = fragmentTobeShown;
			currentFactor = fragmentTobeShown.factor;

			CaptureBaseFragment fragmentTobePopped = (CaptureBaseFragment) fm
					.findFragmentByTag(fm.getBackStackEntryAt(
							fm.getBackStackEntryCount() - 1).getName());
			fragmentTobePopped.onBackPressed();
			// The secret-question child passes false to previousFactor; every other child passes
			// true.
			if (fragmentTobePopped instanceof CaptureSecretQuestionFragment) {
				script.previousFactor(false);
			} else {
				script.previousFactor(true);
			}
			fm.popBackStack();
			handled = true;
		}
		// With zero or one entry this returns false, leaving the back press to the caller.
		return handled;
	}

	@Override
	public void capturePrepare(final IXFactor factor,
			IXFactorProperties properties, byte[] faceTrackingConfigData) {
		currentFactor = factor;
		// The child fragment transaction is run on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				addChildFragment(factor);
			}
		});
	}

	@Override
	public void captureSpeechDetected(IXFactor factor, IXFactorLayout layout,
			IXFactor.Speech speech) {
		// Any non-null speech result advances the script.
		if (speech != null) {
			script.next();
		}
	}

	@Override
	public void captureLayoutChanged(IXFactor factor, IXFactorLayout layout,
			int layoutIndex, int numLayouts) {
		IXFactorLayoutItem layoutControl = (IXFactorLayoutItem) layout.getItems().elementAt(0);
		if(childController != null) {
			childController.onLayoutChange(layout);
		}
	}

	@Override
	public void captureFinished(IXFactor factor, boolean cancelled) {
	}

	@Override
	public void captureFailed(IXFactor factor, IXError error) {

	}

	@Override
	public void captureSpeechDetected(IXFactor factor, int threshold, int level) {

	}

	@Override
	public void captureSpeechSilenceDetected(IXFactor factor) {

	}

	@Override
	public void captureSpeechResultAvailable(IXFactor factor) {

	}

	@Override
	public void submit() {
		controller.next();
	}

	private void addChildFragment(IXFactor factor) {
		try {
			CaptureBaseFragment childFactorFragment = null;
			// Only TEXT creates a child; a name with no matching constant makes valueOf throw,
			// which the catch below logs.
			switch (FactorTypes.valueOf(factor.getName().toUpperCase())) {
			case TEXT:
				childFactorFragment = new CaptureSecretQuestionFragment();
				break;
			default:
				break;
			}
			// The first child is added and later ones replace it; each is tagged and pushed under
			// factor.toString(), the names onBackPressed uses to find fragments.
			if (getChildFragmentManager().getBackStackEntryCount() > 0) {
				getChildFragmentManager().beginTransaction()
						.replace(R.id.factorContainer, childFactorFragment, factor.toString())
						.addToBackStack(factor.toString()).commit();
			} else {
				getChildFragmentManager().beginTransaction()
						.add(R.id.factorContainer, childFactorFragment, factor.toString())
						.addToBackStack(factor.toString()).commit();
			}
			// Set right away, although the commit above runs later.
			childController = childFactorFragment;

		} catch (Exception e) {
			Log.error(e.getMessage());
		}
	}

	@Override
	public void setQuestionAnswered(String answeredQuestion) {
		questionAnswered.add(answeredQuestion);
	}

	@Override
	public List<String> getQuestionAnswered() {
		return questionAnswered;
	}

	@Override
	public void setQuestionRemoved(String answeredQuestion) {
		questionAnswered.remove(answeredQuestion);
	}

	@Override
	public void onFragmentCreated() {
		// The order matters: the child receives the script, then the current factor, and only then
		// does the script advance.
		childController.initializeScript(script);
		childController.onFactorChange(currentFactor);
		script.next();
	}
}
