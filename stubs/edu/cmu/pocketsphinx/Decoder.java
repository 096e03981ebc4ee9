/*
 * Stand-in for the PocketSphinx Java binding (edu.cmu.pocketsphinx): the decoder, with only the
 * calls the app makes. It is NOT a speech recognizer: no recognizer can be had here (the served
 * binding has another API and its native library does not run on the JVM). It accepts the audio
 * and never has a hypothesis, so getHyp() gives null and the caller reports no partial results;
 * the recording itself is unaffected.
 */
package edu.cmu.pocketsphinx;

public class Decoder {

    public Decoder(Config config) {
    }

    public void startUtt() {
    }

    public void endUtt() {
    }

    /**
     * Takes the samples and decodes nothing. Returns the number of samples taken.
     */
    public int processRaw(short[] data, long size, boolean noSearch, boolean fullUtt) {
        return (int) size;
    }

    /**
     * No recognizer, so there is never a hypothesis.
     */
    public Hypothesis getHyp() {
        return null;
    }
}
