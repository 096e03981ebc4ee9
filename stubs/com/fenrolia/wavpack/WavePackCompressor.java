/*
 * Stand-in for the WavPack compressor (com.fenrolia.wavpack.WavePackCompressor) that sits beside
 * Bitstream in this package. No WavPack encoder can be had here, so this plain stand-in does NOT
 * compress: compressWaveFile returns the WAV data it is given, unchanged.
 */
package com.fenrolia.wavpack;

public class WavePackCompressor {

    public WavePackCompressor() {
    }

    public byte[] compressWaveFile(byte[] wav) {
        return wav;
    }
}
