/*
 * Shows one secret question at a time and records the typed answer. The parent ScriptFragment
 * keeps the ids of the questions already answered. setupQuestions offers only layout items whose
 * ids are not in that list. onClick stores the answer on the factor, adds the id to the parent's
 * list and advances the script. When the factor already holds results, the last answered id is
 * taken off the list so that question can be answered again, and onBackPressed reports that id to
 * the parent as removed.
 */
package com.qualevik.identityx.ui.capture.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorLayoutItem;
import com.qualevik.vaultx.adapters.CustomSpinnerAdapter;
import com.zenrivio.personallocker.R;

import roboguice.inject.InjectView;

public class CaptureSecretQuestionFragment extends CaptureBaseFragment implements View.OnClickListener {
	
	@InjectView(R.id.secretQuestion)
	Spinner secretQuestionSpinner;
	@InjectView(R.id.secretAnswer)
	EditText secretAnswerEditText;
	/**
	 * This is read from the script info in setupQuestions and supplies the total in the question
	 * counter.
	 */
	private int totalQuestionToAnswer;
	@InjectView(R.id.continueButton)
	Button continueButton;
	@InjectView(R.id.questionCounter)
	TextView questionCounter;
	/**
	 * Set by the spinner listener whenever an item is selected; onClick uses its id as the key for
	 * the answer.
	 */
	private IXFactorLayoutItem currentSelectedQuestion;
	/**
	 * Holds the id taken off the parent's answered list in onActivityCreated. A non-null value
	 * marks that this step is revisiting an earlier answer.
	 */
	private String previousSelectedQuestionKey;
	private CustomSpinnerAdapter customSpinnerAdapter;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.capture_secret_question, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		secretQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
                    View view, int position, long id) {
				// Selections made before setupQuestions builds the adapter are ignored.
				if (customSpinnerAdapter != null) {
					currentSelectedQuestion = (IXFactorLayoutItem) customSpinnerAdapter.getItem(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		secretAnswerEditText.requestFocus();
		
		// Set soft keyboard not to cover the details
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Each call sets the whole soft input mode, so this ADJUST_RESIZE value replaces the
		// STATE_VISIBLE value set on the line above.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
	}

	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
        	// The listener is the parent fragment, not the activity, and a parent of another type
        	// makes this cast fail.
        	scriptControllerListener = (ScriptFragment) getParentFragment();
        } catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }	
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		continueButton.setOnClickListener(this);
		
        // Existing results on the factor mean this step is being shown again. The last answered id
        // is removed so the counter and the list treat that question as unanswered. For example,
        // with answered ids [a, b], b is removed and the counter shows 2 of the total.
        if (factor != null && factor.getResult().size() > 0) {
        	previousSelectedQuestionKey = scriptControllerListener.getQuestionAnswered().get(scriptControllerListener.getQuestionAnswered().size() - 1);
            if (previousSelectedQuestionKey != null) {
            	scriptControllerListener.getQuestionAnswered().remove(previousSelectedQuestionKey);
            }
    		// This reuses the adapter kept in the field instead of rebuilding the question list.
    		secretQuestionSpinner.setAdapter(customSpinnerAdapter);
    		questionCounter.setText(getString(R.string.secret_question_prompt,  (scriptControllerListener.getQuestionAnswered().size() +1), totalQuestionToAnswer));
        } else {
	        // On a first visit the parent is notified, and the question list is built only when
	        // onLayoutChange runs.
	        scriptControllerListener.onFragmentCreated();
        }

	}

	@Override
	public void onLayoutChange(final IXFactorLayout factorLayout) {
		this.factorLayout = factorLayout;
		
		// The title and spinner updates are posted to the UI thread.
		getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	// When there are exactly five text factors, the word from R.string.five is shown;
            	// any other count is passed as a number.
            	String title = getString(R.string.secret_question_title, (script.getScript().getInfo().getNumberOfTextFactors() == 5 ? getString(R.string.five) : script.getScript().getInfo().getNumberOfTextFactors()));
        		controller.setTitle(title);
            	setupQuestions();
            }
        });
	}

	@Override
	public void onFactorChange(IXFactor factor) {
		this.factor = factor;
	}
	
	private void setupQuestions() {
		totalQuestionToAnswer = script.getScript().getInfo().getNumberOfTextFactors();
		// Items are appended to layoutItems, and this method does not clear the list first.
		for(IXFactorLayoutItem item : (java.util.List<IXFactorLayoutItem>) factorLayout.getItems()) {
			if (!scriptControllerListener.getQuestionAnswered().contains(item.getId())) {
				layoutItems.add(item);
			}
		}

		customSpinnerAdapter = new CustomSpinnerAdapter(layoutItems, getActivity());
		secretQuestionSpinner.setAdapter(customSpinnerAdapter);
		// The counter shows the answered count plus one. For example, with two questions answered
		// out of 5, it shows 3 and 5.
		questionCounter.setText(getString(R.string.secret_question_prompt,  (scriptControllerListener.getQuestionAnswered().size() +1), totalQuestionToAnswer));
	}

	// Will be called when user press back button
	@Override
	public boolean onBackPressed() {
		// Only when revisiting an answer are the factor's results cleared and the removed id
		// reported back to the parent.
		if (previousSelectedQuestionKey != null) {
			factor.getResult().clear();
			scriptControllerListener.setQuestionRemoved(previousSelectedQuestionKey);
		}
		
		return true;
		
	}

	@Override
	public void onClick(View v) {
		// A blank answer only shows a toast, and nothing is stored.
		if (secretAnswerEditText.getText().toString().trim().length() == 0) {
			Toast.makeText(getActivity(),  getString(R.string.secret_answer_required_validation), Toast.LENGTH_SHORT).show();
		} else {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(secretAnswerEditText.getWindowToken(), 0);
			
			// The trimmed answer is keyed by the selected question's id. The id is then recorded
			// in the parent's list before script.next(), so the next question step leaves it out.
			factor.setResult(currentSelectedQuestion.getId(), secretAnswerEditText.getText().toString().trim());
			scriptControllerListener.setQuestionAnswered(currentSelectedQuestion.getId());
			script.next();
		}
	}
	
}
