package com.qualevik.vaultx.interfaces;

import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXScriptRunner;

/**
 * Interface implemented by components which can control functions on {@code Factor} instances
 */
public interface FactorController {
    /**
     * Allow controller to initialize {@code Script} if necessary
     * @param scriptHandler the script runner
     */
    void initializeScript(IXScriptRunner scriptHandler);

    /**
     * Callback implemented to perform any updates required on {@code Factor} change
     */
    void onFactorChange(IXFactor factor);

    /**
     * Callback implemented to perform any updates required on {@code Layout} change
     */
    void onLayoutChange(IXFactorLayout factorLayout);
}
