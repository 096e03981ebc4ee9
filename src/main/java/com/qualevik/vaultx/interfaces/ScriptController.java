package com.qualevik.vaultx.interfaces;

import java.util.List;

/**
 * Interface implemented by components which can control functions on SDK {@code Script} instances
 */
public interface ScriptController {
    /**
     * Notifies implementing class that the Fragment is ready
     */
    void onFragmentCreated();

    /**
     * Allows Fragment to set answered questions
     */
    void setQuestionAnswered(String quesId);

    /**
     * Allows Fragment to set removed questions
     */
    void setQuestionRemoved(String quesId);

    /**
     * Allows Fragment to get answered questions
     */
    List<String> getQuestionAnswered();
}
