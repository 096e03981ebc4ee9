/*
 * Records one voice sample for each utterance in the session's transaction and submits them all
 * together after the last one. The record button toggles between startRecording and stopRecording,
 * and stopRecording also runs from a 22-second timeout posted on a Handler. Each start builds a
 * fresh queue that is handed to both a new Audio recorder and a new Audiometer. Each successful
 * stop stores the WAV bytes at sampleIndex, then getNextUtterance either shows the next phrase or
 * triggers submit. reset runs on every onResume, so resuming always starts over from the first
 * utterance with an empty samples array.
 */
package com.qualevik.identityx.ui.capture.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.platform.Audio;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.ui.Audiometer;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.zenrivio.personallocker.R;

import java.util.concurrent.LinkedBlockingQueue;

import roboguice.inject.InjectView;

public class CaptureVoiceFragment extends CaptureBaseFragment {

    /**
     * Milliseconds, as given to postDelayed: recording stops on its own 22000 ms (22 s) after it
     * starts.
     */
    private static final int TIMEOUT = 22000;
    /**
     * Rate passed to each new Audio recorder.
     */
    private static final int SAMPLE_RATE = 8000;

    @InjectView(R.id.recordingCounter)
    TextView recordingCounter;

    @InjectView(R.id.info)
    TextView info;

    @InjectView(R.id.utterance)
    TextView utteranceTextView;

    @InjectView(R.id.recordIndicator)
    ImageView recordIndicator;

    @InjectView(R.id.record)
    TextView recordButton;

    /**
     * Phrases from the transaction; an index here lines up with the same index in samples.
     */
    private String[] utterances;

    private Audio recorder = null;
    /**
     * One WAV byte array per utterance, sized in reset to numberOfSamples; an entry stays null
     * until that phrase is recorded.
     */
    private byte[][] samples = null;
    private int numberOfSamples = 0;
    private int sampleIndex = 0;
    /**
     * Guards both startRecording and stopRecording, so a second stop (button tap, then timeout)
     * does nothing.
     */
    private Boolean isRecording = false;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment, so the
     * timeout task runs on that thread.
     */
    private Handler voiceSampleTimeoutHandler = new Handler();

    private VaultUIUtils infoDialog;
    private Audiometer audiometer;
    /**
     * Bounded buffer queue handed to both the recorder and the audiometer; replaced on every
     * start.
     */
    private LinkedBlockingQueue<Audio.AudioBuffer> queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.capture_voice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a transaction no listener is attached, and tapping the button has no effect.
        if (sessionState.getTransaction() != null) {
            recordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isRecording) {
                        stopRecording();
                    } else {
                        startRecording();
                    }
                }
            });
        }
    }


    @Override
    public void onPause() {
        // stop the recording and tidy up just in case it was running
        super.onPause();

        // Only stops the capture: no WAV data is read and recorder stays set. The following
        // onResume calls reset, which discards progress anyway.
        if (recorder != null && isRecording) {
            // Cancelling the pending timeout keeps it from calling stopRecording while paused.
            voiceSampleTimeoutHandler.removeCallbacks(recordingTimeoutTask);
            audiometer.stop();
            recorder.stop();
            isRecording = false;
        }
    }

	@Override
    public void onResume() {

        // Dismisses the indicator that submit may have left showing.
        if (busyIndicator != null && busyIndicator.isAdded()) {
            busyIndicator.dismiss();
        }

        super.onResume();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        reset();
    }

    @Override
    public void submit() {

        IXTransaction transaction = sessionState.getTransaction();

        if (transaction != null) {

            // executePendingTransactions forces the dialog to be added right away, so the isAdded
            // check in onResume sees it.
            busyIndicator = new BusyIndicator().setBusy(true);
            busyIndicator.show(getFragmentManager(), "loadingDialog");
            getFragmentManager().executePendingTransactions();

            IXDictionary params = new IXDictionary();

            // The whole array is sent, in the same order as the utterance list.
            params.put(IXTransaction.IX_DATA_VOICE, samples);

            // The fragment itself is passed as the callback for the submission result.
            transaction.submit(params, this);
        }
    }

    private void startRecording() {
        if (!isRecording) {
            recordIndicator.setImageDrawable(getResources().getDrawable(R.drawable.recording_indicator_on));

            setButtonText(R.id.record, R.string.voice_record_stop);

            isRecording = true;

            // A new queue of up to 5000 buffers per recording, so buffers from an earlier
            // recording are never mixed in.
            queue = new LinkedBlockingQueue<Audio.AudioBuffer>(5000);

            audiometer = new Audiometer(getActivity(), queue);

            recorder = new Audio(SAMPLE_RATE, queue);
            recorder.start();

            // start 22 second timeout
            voiceSampleTimeoutHandler.removeCallbacks(recordingTimeoutTask);
            // Together with the removal above, at most one timeout is ever pending.
            voiceSampleTimeoutHandler.postDelayed(recordingTimeoutTask, TIMEOUT);

            audiometer.start();
        }
    }

    private void stopRecording() {
        if (isRecording) {

            // The audiometer and timeout are stopped before the recorder, and isRecording is
            // cleared first so a late timeout finds nothing to do.
            audiometer.stop();

            isRecording = false;

            voiceSampleTimeoutHandler.removeCallbacks(recordingTimeoutTask);

            if (recorder != null) {
                recorder.stop();

                try {
                    // WAV data is read only after stop.
                    byte[] bytes = recorder.getWavData();

                    if (bytes != null) {
                        // If no data comes back, sampleIndex is not advanced and the same utterance
                        // must be recorded again.
                        samples[sampleIndex] = bytes;

                        // Example: with 3 utterances, the third stop stores at index 2,
                        // sampleIndex becomes 3, getNextUtterance returns false and submit runs.
                        if (!getNextUtterance()) {
                            submit();
                        }
                    } else {
                        // A confirm dialog tells the user the capture failed.
                        infoDialog = VaultUIUtils.simpleConfirm(getActivity().getString(R.string.voice_capture_error), R.string.continue_button, Constants.DIALOG_CAPTURE_FRAGMENT_INFO_ACTION);
                        infoDialog.show(getActivity().getSupportFragmentManager(), "infoDialog");
                    }
                } catch (Exception ex) {
                    // On an exception the error is only logged; sampleIndex stays put, so the same
                    // phrase is recorded next.
                    Log.error("Audio: " + ex.getMessage());
                } finally {
                    // Cleared in every case, so the next start always builds a new recorder.
                    recorder = null;
                }
            }

            recordIndicator.setImageDrawable(getResources().getDrawable(R.drawable.recording_indicator_off));

            setButtonText(R.id.record, R.string.voice_record_start);
        }
    }

    private void showButton(int buttonId, boolean enabled) {
        // Looks the button up through the activity and does nothing if it is absent.
        Button button = (Button) getActivity().findViewById(buttonId);

        if (button != null) {
            button.setVisibility(enabled ? View.VISIBLE : View.GONE);
            button.setEnabled(enabled);
        }
    }

    private void setButtonText(int buttonId, int stringId) {
        Button button = (Button) getActivity().findViewById(buttonId);

        if (button != null) {
            button.setText(stringId);
        }
    }

    @Override
    protected void reset() {
        IXTransaction transaction = sessionState.getTransaction();

        if (transaction != null) {

            // An empty list makes utterances[0] below throw.
            utterances = transaction.getUtteranceList();

            numberOfSamples = utterances.length;

            sampleIndex = 0;

            // The counter is 1-based. For example, sampleIndex 0 of 3 utterances shows 1 and 3.
            recordingCounter.setText(getString(R.string.recording_phrase_formatted, sampleIndex + 1, numberOfSamples));

            utteranceTextView.setText(utterances[sampleIndex]);

            setUpMessages();
        }

        // initial button state
        setButtonText(R.id.record, R.string.voice_record_start);
        recordIndicator.setImageDrawable(getResources().getDrawable(R.drawable.recording_indicator_off));

        // Without a transaction, numberOfSamples keeps its old value (0 at first), so samples may
        // be empty.
        samples = new byte[numberOfSamples][];

        showButton(R.id.record, true);
    }

    /**
     * Advances to the next utterance and returns false when none is left. With 3 utterances, the
     * third recording moves sampleIndex to 3 and returns false.
     */
    private boolean getNextUtterance() {
        boolean output = true;

        sampleIndex++;

        // Past the last index the text is left as is and false tells the caller to submit.
        if (sampleIndex < numberOfSamples) {
            utteranceTextView.setText(utterances[sampleIndex]);
            recordingCounter.setText(getString(R.string.recording_phrase_formatted, sampleIndex + 1, numberOfSamples));

            setUpMessages();
        } else {
            output = false;
        }

        return output;
    }

    /**
     * Enrollment and profile updates show the same prompt for every phrase; verification shows a
     * liveness prompt from the second phrase on.
     */
    private void setUpMessages() {


        // hide verification tips for enrolment
        if (sessionState.getTransaction().isEnrollment() || sessionState.getTransaction().isUpdateProfile()) {
            info.setText(getString(R.string.voice_enrollment_prompt, getString(R.string.short_prod_name)));
            controller.setTitle(getString(R.string.voice_enrollment_title));
        } else {
            controller.setTitle(getString(R.string.voice_verification_title));
            if (sampleIndex > 0) {
                info.setText(getString(R.string.voice_liveness_verification_prompt));
            } else {
                info.setText(getString(R.string.voice_verification_prompt));
            }
        }
    }

    // Runnable object used to set up the timeout actions for the voice sample
    // recording
    private Runnable recordingTimeoutTask = new Runnable() {

        // Runs on the handler's thread after TIMEOUT; it has no effect if recording already
        // stopped.
        public void run() {
            // call stop recording
            stopRecording();
        }
    };
}
