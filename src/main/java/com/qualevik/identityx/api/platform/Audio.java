/*
 * Records 16-bit mono PCM from the microphone on a background thread and can hand the captured
 * audio back as an in-memory WAV byte array. start() builds an AudioRecord and runs run() on a new
 * thread, which reads blocks until stop() sets the stopped flag. Each block read while not paused
 * is copied, appended to data and, if a queue was supplied, posted with an uptime timestamp.
 * stop() waits for that thread before getWavData() walks data, so the header sizes come from the
 * byte count the thread accumulated. pause() only drops blocks; the recorder keeps running.
 */
package com.qualevik.identityx.api.platform;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import com.fenrolia.wavpack.WavePackCompressor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class Audio implements Runnable {

    /**
     * Header constants used by getWavData; they must match the CHANNEL_IN_MONO and
     * ENCODING_PCM_16BIT format that start() asks the recorder for.
     */
    private static short CHANNELS = 1;
    private static short BITS_PER_SAMPLE = 16;
    /**
     * Set in start(): after the recorder is created it holds the number of shorts run() reads per
     * call, four times the clamped minimum buffer size.
     */
    private int buffersize;
    private AudioRecord recorder = null;
    /**
     * Volatile because stop() sets it on the caller's thread while run() polls it on the recording
     * thread.
     */
    private volatile boolean stopped = false;
    private boolean paused = false;
    private Thread thread = null;
    private ArrayList<short[]> data = new ArrayList<short[]>();
    /**
     * Running byte total of every block in data; getWavData writes it as the data chunk size and
     * adds 36 for the RIFF size.
     */
    private int numberOfBytes = 0;
    private String path = null;
    private long starttime = 0;

    private int samplerate;

    private LinkedBlockingQueue<AudioBuffer> queue;

    public class AudioBuffer {
        public short[] buffer;
        public long timestamp;

        public AudioBuffer(short[] buffer, long timestamp) {
            this.buffer = buffer;
            this.timestamp = timestamp;
        }
    }

    /**
     * A null queue means blocks are only kept in data for getWavData.
     */
    public Audio(int samplerate, LinkedBlockingQueue<AudioBuffer> queue) {
        this.samplerate = samplerate;
        this.queue = queue;
    }

    public Audio() {
        this(8000, null);  // default - 8000Hz
    }

    public static byte[] compress(byte[] bytes) {
        return new WavePackCompressor().compressWaveFile(bytes);
    }

	public void setOutputPath(String path) {
		this.path = path;
	}

    public void run() {
        short[] buffer;
        // Clearing here means each fresh start (not a resume after pause) discards the previous
        // recording.
        data.clear();
        numberOfBytes = 0;
        try {
            buffer = new short[buffersize];
            starttime = SystemClock.uptimeMillis();
            recorder.startRecording();
            while (!stopped) {
                int read = recorder.read(buffer, 0, buffer.length);
                if ((read > 0) && (!paused)) {
                    // Copies just the samples read, since buffer is reused on the next read.
                    short[] b = new short[read];
                    System.arraycopy(buffer, 0, b, 0, read);
                    if (queue != null)
                        queue.add(new AudioBuffer(b, SystemClock.uptimeMillis()));
                    data.add(b);
                    numberOfBytes += read * 2;  // 2 bytes per 16-bit sample
                }
            }
            recorder.release();
        } catch(Exception e) {
            Log.e("IdentityX", "Audio: " + e.getMessage());
        } finally {
			if (this.recorder != null && this.recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				this.recorder.stop();
				this.recorder.release();
			}
		}
    }

    public long getStartTime() {
        return starttime;
    }

    public boolean start() {
        boolean started =  false;
        // Resuming after pause() reuses the running recorder and thread; only the flag changes.
        if (paused) {
            paused = false;
            started = true;
        } else {
            try {
                buffersize = AudioRecord.getMinBufferSize(samplerate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // Example: a minimum of 640 bytes becomes 1024, so the recorder gets 8192 bytes
                // and run() reads up to 4096 shorts per call. A negative error result from
                // getMinBufferSize is also raised to 1024.
                if (buffersize < 1024) {
                    buffersize = 1024;
                }
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        samplerate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        buffersize * 8);
                buffersize *= 4;
                int state = recorder.getState();
                // If the recorder did not initialise, no thread is started and false is returned.
                started = (state == AudioRecord.STATE_INITIALIZED);
                if (started) {
                    stopped = false;
                    thread = new Thread(this);
                    thread.start();
                    return true;
                }
            } catch (Exception e) {
                Log.e("IdentityX", "Audio: Init: " + e.getMessage());
                started = false;
            }
        }
        return started;
    }

    public void pause() {
        paused = true;
    }

    public void stop() {
        stopped = true;
        paused = false;
        try {
            if (thread != null) {
                // Joining makes sure the thread has left its loop and stopped adding to data
                // before the WAV bytes are built.
                thread.join();
            }
            if (path != null) {
                Files.write(path, getWavData());
            }
        } catch (Exception e) {
            Log.d("IdentityX", "Audio: Stop: " + e.getMessage());
        }
        thread = null;
    }

    public byte[] getWavData() {
        ByteArrayOutputStream bos;
        DataOutputStream wav;
        if (data.size() > 0) {
            try {
                bos = new ByteArrayOutputStream();
                wav = new DataOutputStream(bos);
                wav.writeBytes("RIFF");
                // DataOutputStream writes big-endian, so every number is byte-reversed to give the
                // little-endian fields WAV expects. The RIFF size counts the 36 header bytes after
                // this field plus the sample bytes; the whole header is 44 bytes.
                wav.writeInt(Integer.reverseBytes(36 + numberOfBytes));
                wav.writeBytes("WAVE");
                wav.writeBytes("fmt ");
                wav.writeInt(Integer.reverseBytes(16));
                wav.writeShort(Short.reverseBytes((short) 1));
                wav.writeShort(Short.reverseBytes(CHANNELS));
                wav.writeInt(Integer.reverseBytes(samplerate));
                // Byte rate and block align: at 8000 Hz mono 16-bit these are 8000*16/8 = 16000
                // bytes per second and 2 bytes per frame.
                wav.writeInt(Integer.reverseBytes(samplerate * (BITS_PER_SAMPLE * CHANNELS) / 8));
                wav.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
                wav.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
                wav.writeBytes("data");
                wav.writeInt(Integer.reverseBytes(numberOfBytes));
                for (int i = 0; i < data.size(); i++) {
                    short[] buffer = data.get(i);
                    for (int j = 0; j < buffer.length; j++) {
                        wav.writeShort(Short.reverseBytes(buffer[j]));
                    }
                }
                wav.close();
                return bos.toByteArray();
            } catch (Exception e) {
                Log.e(Audio.class.getName(), e.getMessage());
            }
        }
        // Null is returned when nothing was recorded or writing the stream failed.
        return null;
    }
}
