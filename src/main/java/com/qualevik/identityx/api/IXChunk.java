/*
 * Pairs the four identifiers copied from another biometrics object with an input stream and a
 * string metadata table.
 */
package com.qualevik.identityx.api;

import java.io.DataInputStream;
import java.util.Hashtable;

public class IXChunk extends IXBiometrics {
    private Hashtable metadata = new Hashtable();
    private DataInputStream stream;

    IXChunk(IXBiometrics biometrics, DataInputStream stream) {
        super(biometrics);
        this.stream = stream;
    }

    /**
     * Hashtable replaces an existing value for the key and throws on a null key or value.
     */
    public void addMetadata(String key, String value) {
        metadata.put(key, value);
    }

    public Hashtable getMetadata() {
        return metadata;
    }

    public DataInputStream getStream() {
        return stream;
    }

}
