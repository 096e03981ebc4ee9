/*
 * Stand-in for the PocketSphinx Java binding (edu.cmu.pocketsphinx): a decoding hypothesis, with
 * only the call the app makes. The stand-in Decoder never produces one (no recognizer can be had
 * here).
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {

    private final String hypstr;

    Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
