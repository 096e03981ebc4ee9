/*
 * Callbacks through which Recognizer reports the start of listening, speech levels, partial and
 * final hypotheses, errors, timeouts and the recorded WAV audio.
 */
package com.qualevik.identityx.api.platform.speech;

import java.io.InputStream;

public interface RecognitionListener {

	void onRecognizerStartListening();
	void onRecognizerSpeechDetected( int threshold, int level );
	void onRecognizerPartialResults( String results, long timestamp, long duration );
	void onRecognizerResults( String results );
	void onRecognizerDone( InputStream wavData );
	void onRecognizerError( int code );
	void onRecognizerTimedOut();

}
