package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.network.WebServiceRequest;
import com.qualevik.identityx.api.platform.Files;
import com.qualevik.identityx.api.platform.speech.RecognitionListener;
import com.qualevik.identityx.api.platform.speech.SpeechRecognizer;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.api.util.Strings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 
 * Factor from a script file. A factor will have a name and optional properties
 * and layouts.
 * 
 * An IXFactor object is captured by simply calling <code>capture</code> and
 * providing an IXFactorHandler handler. While a factor is captured the
 * implementation of the factor calls the specified handler to notify it that
 * the factor has either been completed or canceled or just what stage it is at.
 * <p>
 * An IXFactor instance holds the captured result(s) for the factor.
 * </p>
 * 
 * @see IXFactorHandler
 *      
 *  
 */
public class IXFactor {

    /** 
     *  A pre-defined error 
     */
    public static final int ERROR_SCRIPT = 150;
    
    /** 
     *  A pre-defined error 
     */
    public static final int ERROR_SCRIPT_TIMEOUT = 151;
    
    /** 
     *  A pre-defined error 
     */
    public static final int ERROR_SCRIPT_AUDIO = 152;
    
    /**
     *  Face image factor.
     *  
     */
    public static final String PHOTO = "image";
    
    /**
     *  Audio factor.
     *  
     */
    public static final String AUDIO = "audio";

    /**
     *  Voice factor.
     *  
     */
    public static final String VOICE = "voice";

    /**
     *  Audio and video factor.
     *  
     */
    public static final String AUDIO_VIDEO = "audio-video";

    /**
     *  Video factor.
     *  
     */
    public static final String VIDEO = "video";
    
    /**
     *  Video captured including the face as well as the spoken PIN.
     *  
     */
    public static final String VIDEO_PWORD = "face-password";

    /**
     *  Audio and video captured together.
     *  
     */
    public static final String VIDEO_VOICE = "voice-face";

    /**
     *  Number factor.
     *  
     */
    public static final String NUMBER = "number";

    /**
     *  Text verification factor
     *  
     */
    public static final String TEXT = "text";

    /**
     *  Geo-location verification factor
     *  
     */
    public static final String LOCATION = "location";

    /**
     * A Vector of IXFactorLayout objects that define the different phases of
     * capture for a factor
     */
    private Vector layouts;

    /**
     * Hash table of metadata items
     */
    private Hashtable metadata;

    /**
     * Hash table of results keyed by some identifier for a result
     */
    private Hashtable data;

    /**
     * Factor name
     */
    private String name;

    /**
     * IXScript instance that this factor is used by
     */
    private IXScript script;

    /**
     * IXFactorProperties instance that holds details from the properties object
     * of the script factor object
     */
    private IXFactorProperties properties;

    /**
     * Internal object used with speech recognition for recording the times for
     * capturing recording phases and speech phrases
     */
    private Vector timings;

    /**
     * IXFactor identifier
     */
    private String id;


    /**
     * Runnable of the most recent capture. It stays null until the first capture and is replaced
     * on each new capture.
     */
    private FactorThread thread;
    private Timer timer;
    private IXFactorHandler handler;
    private String recognizerAudioResultKey;
    /**
     * Delay in milliseconds before the silence callback fires.
     */
    private long silenceThreshold;

    /**
     * Monitor that paces FactorThread. next() wakes one waiter, stop() and the start-listening
     * callback wake all waiters.
     */
    private final Object semaphore;
    /**
     * True whenever no capture is running. capture only launches a thread while this is true.
     */
    private boolean stopped;
    /**
     * Set by next(), so that a next() sent before the capture thread pauses is not lost.
     */
    private boolean proceed;
    private boolean recognizerAlwaysOn;

    // Factor constructor
    IXFactor(final IXScript script, JSONObject factor, boolean expandKeypadOnPinFactor) throws JSONException {
        // Recognizer audio is stored under "audio" unless setRecognizerAudioResultKey changes the
        // key.
        this.recognizerAudioResultKey = IXFactor.AUDIO;
        this.semaphore = new Object();
        // Starts true so that the first call to capture can launch a thread.
        this.stopped = true;
        this.layouts = new Vector();
        this.metadata = new Hashtable();
        this.data = new Hashtable();
        this.timings = new Vector();
        this.timer = null;
        this.silenceThreshold = DEFAULT_SILENCE_THRESHOLD;
        this.recognizerAlwaysOn = false;
        this.thread = null;
        this.script = script;
        
        this.properties = new IXFactorProperties(factor.optJSONObject("properties"));
        
        // The top-level "timeout" applies only to the inline "layout". When it is absent the value
        // is -1, and that layout waits until next or stop.
        int timeout = getTimeoutValue(factor);
        JSONObject localLayout = factor.optJSONObject("layout");
        if (localLayout != null) {
            // The inline layout is added before any named layouts, so it is shown first.
            this.layouts.addElement(new IXFactorLayout(localLayout, timeout));
        }

        // Read any named layouts
        JSONArray layouts = factor.optJSONArray("layouts");
        if (layouts != null) {
            for (int i = 0; i < layouts.length(); i++) {
                // Each entry must be an object that holds its own "layout" object; otherwise
                // getJSONObject throws JSONException. The entry's "timeout" sits beside "layout",
                // not inside it.
                JSONObject layoutObj = layouts.getJSONObject(i);
                timeout = getTimeoutValue(layoutObj);
                layoutObj = layoutObj.getJSONObject("layout");
                this.layouts.addElement(new IXFactorLayout(layoutObj, timeout));
            }
        }
        
        // Ensure there is at least one layout
        if (this.layouts.size() == 0) {
            // Fallback layout with no JSON. It is not a keypad, has no ASR and has a timeout of
            // -1, so the thread waits until next or stop.
            this.layouts.addElement(new IXFactorLayout(null, -1));
        }

        // Read the factor type
        this.name = factor.getString("factor");
        this.id = factor.optString("_id");

        // Treated as the text factor, so isSupported and the default result key both see "text".
        if ("pin".equals(this.name)) {
            this.name = TEXT;
        }

        // Must run after properties and layouts are set, because expansion reads both.
        if (expandKeypadOnPinFactor) {
            expandKeypad();
        }
    }

    /*
     * Records a start time and duration, both in seconds, with an optional word.
     */
    private void addTimingData(long start, long duration, String utterance) {
        Hashtable timingData = new Hashtable();
        // Both arguments are in milliseconds and the second is a length, not an end time. For
        // example, 1500 and 2250 give start 1.5 and duration 2.25.
        timingData.put("start", new Double(start / 1000.0));
        timingData.put("duration", new Double(duration / 1000.0));
        if (utterance != null) {
            timingData.put("word", utterance);
        }
        timings.addElement(timingData);
    }

    /** 
     *  Duplicates the keypad for PIN security.
     */
    private void expandKeypad() {
        // Only a keypad that has no keypad right after it is expanded. seenKeypad is never reset,
        // so once a run of two or more keypads has appeared, no later keypad is expanded.
        int size = layouts.size();
        boolean seenKeypad = false;
        // Find the keypad phase of the factor
        for (int i = 0; i < size; i++) {
            IXFactorLayout layout = (IXFactorLayout) layouts.elementAt(i);
            if (layout.isKeypad()) {
                IXFactorLayout nextLayout = null;
                if ((i + 1) < size) {
                    nextLayout = (IXFactorLayout) layouts.elementAt(i + 1);
                }
                boolean nextIsKeypad = (nextLayout != null) && (nextLayout.isKeypad());
                if ((!nextIsKeypad) && (!seenKeypad)) {
                    // It has a single keypad layout, so repeat it up to the max pin length

                    int maxPinLength = properties.getMaxPinLength();

                    // We need to insert one less than the max pin length because
                    // the target keypad has already been added
                    for (int ai = 0; ai < maxPinLength - 1; ai++) {
                        // The same layout object is inserted, so the copies share their JSON and
                        // timeout. With a max PIN length of 4, three copies are inserted, giving
                        // four keypads in a row. A length of 1 or less inserts nothing.
                        layouts.insertElementAt(layout, i);
                    }
                    // Expansion happens at most once. Returning also stops the loop before it
                    // walks the shifted elements using the old size.
                    return;
                }
                seenKeypad = layout.isKeypad();
            }
        }

    }

    /**
     * The script gives seconds, so 5 becomes 5000 ms. A missing key gives -1. A key that is
     * present but not an int gives optInt's default of 0, which makes the layout not wait at all.
     */
    private int getTimeoutValue(JSONObject layout) {
        int value = -1;
        if (layout.has("timeout")) {
            value = layout.optInt("timeout") * 1000;
        }
        return value;
    }

    /*
     * Called on the internal IXFactor thread to set the result of an internal
     * capture process.
     */
    private void setResult(String name, DataInputStream result) {
        data.put(name, result);
    }

    /**
     * Each call cancels the pending timer, so silence is reported only after silenceThreshold ms
     * with no new partial result. A cancelled Timer cannot be scheduled again, so a new one is
     * created. The callback runs on the timer's own thread.
     */
    private void startSilenceTimer() {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();

        timer.schedule(new TimerTask() {
            public void run() {
                if (handler != null) {
                    handler.captureSpeechSilenceDetected(IXFactor.this);
                }
            }
        }, silenceThreshold);

    }
    
    /**
     * Prevents a pending silence callback from firing. The cancelled Timer stays in the field.
     */
    private void stopSilenceTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 
     *  Adds a metadata parameter
     *  
     *  @param name is the name of the metadata name
     *  
     *  @param value is the metadata value
     *  
     *  @throws IllegalArgumentException if the name is 'timings', that is, a
     *  reserved name
     *  
     */
    public void addMetadata(String name, String value)
            throws IllegalArgumentException {
        // "timings" is reserved because run() writes the timing list under this key when capture
        // ends.
        if (METADATA_TIMINGS.equals(name)) {
            throw new IllegalArgumentException(METADATA_TIMINGS);
        }

        metadata.put(name, value);
    }

    /**
     * 
     *  Adds one or more metadata parameters
     *  
     *  @param metadata is a hashtable of metadata name/value objects
     *  
     */
    public void addMetadata(Hashtable metadata) {
        // A null table is ignored. Entries replace existing ones with the same key.
        if (metadata != null) {
            Enumeration keys = metadata.keys();
            Object key;
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                this.metadata.put(key, metadata.get(key));
            }
        }
    }

    /**
     * 
     *  Capture the factor and handle the factor completion result.
     *  
     *  @param handler IXFactorHandler object to handle the factor completion result
     *   
     */
    public void capture(IXFactorHandler handler) {
        // The handler is replaced even while a capture is running, so the running thread's
        // callbacks go to the new handler.
        this.handler = handler;

        // A call made while a capture is running starts no new thread. A null handler starts
        // nothing.
        if (handler != null && stopped) {
            // Start the main thread
            thread = new FactorThread();
            new Thread(thread).start();
        }
    }
    

    /**
     * 
     *  Clears all result data, that is removes all the factor result objects so 
     *  the next time the same factor is captured the factor is captured without having
     *  any previous result objects.
     *  
     **/
    public void clearResult(){
        // Only result data is cleared; timings and metadata are kept.
        data.clear();
    }
    
    /**
     * Clears the result data for a specified key name, that is removes the factor
     * result object so the next time the same factor is captured the result
     * data does not contain the result objects.
     *
     * @param key is the name of the result set to remove (that was previously set
     * by using e.g. setResult(String key, String value))
     *
     **/

    public void clearResult(String key){
      data.remove(key);
    }
    
    /**
     * 
     *  Returns the factor identifier.
     *  
     *  @return IXFactor identifier
     *   
     */
    public String getId() {
        return this.id;
    }

    /**
     * 
     *  Returns the layouts that can be displayed while capturing the factor.
     *  
     *  @return Vector of IXFactorLayout objects
     */
    Vector getLayouts() {
        // Returns the internal Vector itself, so changes affect the layouts that are shown.
        return layouts;
    }

    /**
     * 
     *  Returns any metadata specified for this factor.
     *  
     *  @return Hashtable of metadata items
     *   
     */
    public Hashtable getMetadata() {
        return metadata;
    }

    /**
     * 
     *  Returns factor name, e.g. 'video'.
     *  
     *  @return factor name
     *   
     */
    public String getName() {
        return name;
    }

    /**
     * 
     *  Returns a hashtable of the results captured with this factor.
     *  
     *  @return hashtable containing the results of the captured factor
     *  
     *  @see IXTransaction#submit(IXFactor)
     *  
     */
    public Hashtable getResult() {
        // Values are DataInputStream or String, depending on which setResult overload stored them.
        return data;
    }

    /**
     * 
     *  Returns the IXScript this factor belongs to.
     *  
     *  @return IXScript instance for a captured factor
     *  
     */
    public IXScript getScript() {
        return script;
    }

    /**
     * 
     *  Returns true if the capture thread has a speech recognizer, otherwise false.
     *  
     */
    public boolean hasRecognizer() {
        // False before the first capture. Afterwards the finished thread object is kept, so this
        // still reports whether a recognizer was created, even after it was shut down.
        if (thread != null) {
            return thread.hasRecognizer();
        } else {
            return false;
        }
    }
    
    /**
     * Determine if this factor supports local image verification,
     * where only the result of the match is sent.
     * 
     * @return true if local image verification is to be performed
     */
    public boolean isLocalImageMatch(){
      IXFactorMatchSettings matchSettings;
      matchSettings = properties.getImageMatchSettings();
      if (matchSettings != null){
        return matchSettings.isSendResultOnly();
      } else {
        return false;
      }
    }

    /**
     * Wakes one waiter: either the initial pause in run, or the current layout's wait, which ends
     * that layout early.
     */
    void next() {
        synchronized (semaphore) {
            Log.debug("Next");
            proceed = true;
            semaphore.notify();
        }
    }
    
    /**
     * Changes the default behaviour of having voice/speech recognition turned on 
     * only for layouts that use it. If set to true, the recognizer will be
     * started for every layout.
     * 
     * @param value is either true which will set the recognizer as
     *              being always on, or set this value to false to turn it off.
     */
    public void setRecognizerAlwaysOn(boolean value) {
        recognizerAlwaysOn = value;
    }

    /**
     * Changes the result key the speech recognition audio is stored under.
     * The default is "audio".
     * 
     * @param key the key to attach the speech recognition result to
     */
    public void setRecognizerAudioResultKey(String key) {
        this.recognizerAudioResultKey = key;
    }

    /**
     * 
     *  Sets the result of speech
     *  
     *  @param speech is the Speech object to get result info from
     */
    public void setResult(IXFactor.Speech speech) {
        // Records timing only. The speech is not added to the result data.
        addTimingData(speech.getTime(), speech.getDuration(), speech.getUtterance());
    }

    /**
     * 
     *  Sets the specified data result for the default result key, which is
     *  the factor name.
     *  
     *  @param data the DataInputStream object
     */
    public void setResult(DataInputStream data) {
        // Keyed by the factor name, so a "pin" factor stores its result under "text".
        this.data.put(name, data);
    }

    /**
     * 
     *  Sets the specified data result for the specified result key.
     *  
     *  @param key is the result key
     *  @param value is the result
     */
    public void setResult(String key, String value) {
        this.data.put(key, value);
    }

    /**
     * Defines how many milliseconds of speech silence must be detected before
     * invoking the handler callback method
     * {@link IXFactorHandler#captureSpeechSilenceDetected(IXFactor) <code>captureSpeechSilenceDetected</code>}.
     * The default value is 2000 milliseconds.
     * 
     * @param milliseconds the number of milliseconds of speech silence to detect before
     *                     invoking the callback
     */
    public void setSpeechSilenceThreshold(long milliseconds) {
        // Takes effect the next time the silence timer is started.
        silenceThreshold = milliseconds;
    }

    public void startRecognizer() {
        if (thread != null) {
            thread.startRecognizer();
        }
    }

    /**
     * Only the first stop during a capture logs and notifies. The layout loop breaks once the
     * current wait returns.
     */
    void stop() {
        synchronized (semaphore) {
            if (!stopped) {
                Log.debug("Stop");
                stopped = true;
                semaphore.notifyAll();
            }
        }
    }

    public void stopRecognizer() {
        if (thread != null) {
            thread.stopRecognizer();
        }
    }

    /**
     * time and duration are treated as milliseconds, since setResult divides them by 1000.
     */
    public class Speech {
        long time;
        long duration;
        String utterance;

        Speech(long time, long duration, String utterance) {
            this.time = time;
            this.duration = duration;
            this.utterance = utterance;
        }

        public long getDuration() {
            return duration;
        }

        public long getTime() {
            return time;
        }

        public String getUtterance() {
            return utterance;
        }
    }

    // Must be an inner class so we can access the handler.
    class FactorThread implements Runnable, RecognitionListener {

        private SpeechRecognizer recognizer = null;
        private boolean manualRecognizerHandling = false;
        private IXFactorLayout layout = null;

        private long factorStartTime = 0;

        FactorThread() {
            // Cleared on the thread that called capture, so a second capture call sees a running
            // capture before the new thread has even started.
            stopped = false;
            proceed = false;
            // May be null. ASR layouts then run without recognition.
            recognizer = SpeechRecognizer.createSpeechRecognizer();
            if (recognizer != null) {
                recognizer.setRecognitionListener(this);
            } else {
                Log.debug("Recognizer is null");
            }
        }

        private String timeAsString(long millis) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(millis));
            return "" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND)
                    + "." + cal.get(Calendar.MILLISECOND);
        }

        public boolean hasRecognizer() {
            return recognizer != null;
        }

        /*
         * RecognitionListener
         */

        public void onRecognizerDone(InputStream result) {
            // Stored under the configurable key, which is "audio" by default.
            setResult(recognizerAudioResultKey, new DataInputStream(result));

            // In debug mode the timings are written to a file named after the factor id. Write
            // failures are ignored.
            if (IXService.getInstance().isDebugMode()) {
                String timingText = WebServiceRequest.timingDataToString(timings,
                        true);
                try {
                    Files.write(Files.getExternalStorageDirectory() + getId() + ".txt", timingText.getBytes());
                } catch (IOException e) {
                    // NOOP
                }
            }
            handler.captureSpeechResultAvailable(IXFactor.this);

            // If I'm manually handling the recognizer, just
            // mute this thread
            if (manualRecognizerHandling) {
                manualRecognizerHandling = false;
            } else {
                // Data has been saved, continue processing script
                synchronized (script) {
                    script.woken = true;
                    script.notify();
                }
            }

        }

        public void onRecognizerError(int error) {
            handler.captureFailed(IXFactor.this, new IXError(ERROR_SCRIPT_AUDIO, "Audio error"));
            // Reports the failure first. The layout loop ends when its current wait returns.
            stop();
        }

        public void onRecognizerPartialResults(String result, long timeRelativeStart, long duration) {
            try {
                // If the result contains a space, just get the last word
                String resultToUse = result;
                if (resultToUse != null) {
                    String[] parts = Strings.split(resultToUse, " ");
                    if (parts != null) {
                        int length = parts.length;
                        if (length > 0) {
                            resultToUse = parts[length - 1];
                        }
                    }
                }

                // Restarted on every partial result, so silence counts from the latest word.
                startSilenceTimer();
                handler.captureSpeechDetected(IXFactor.this, layout, new Speech(
                    timeRelativeStart,
                    duration, 
                    resultToUse
                ));
            } catch (Exception e) {
                // Exceptions from the handler are logged and swallowed, so the recognizer's
                // callback thread keeps running.
                Log.exception(e, false);
            }
        }

        public void onRecognizerResults(String result) {
        }

        public void onRecognizerSpeechDetected(int threshold, int level) {
            handler.captureSpeechDetected(IXFactor.this, threshold, level);
        }

        public void onRecognizerStartListening() {
            // If I'm manually handling the recognizer, just
            // mute this thread
            if (manualRecognizerHandling) {
                manualRecognizerHandling = false;
            } else {
                // Move on to next layout
                synchronized (semaphore) {
                    semaphore.notifyAll();
                }
            }
        }

        public void onRecognizerTimedOut() {
            handler.captureFailed(IXFactor.this, new IXError(ERROR_SCRIPT_TIMEOUT, "Recognizer timeout."));
            stop();
        }

        /*
         * Runnable
         */

        public void run() {
            try {
                // Fire event to prepare (if required) before we enter the
                // factor thread
                new Thread(new Runnable() {
                    public void run() {

                        byte[] imageMatchTemplate = null;

                        // The match template is loaded only when the match settings ask to send
                        // only the result. Otherwise capturePrepare receives null.
                        IXFactorMatchSettings matchSettings = properties.getImageMatchSettings();
                        if (matchSettings != null) {
                            if (matchSettings.isSendResultOnly()) {
                                String matchDataKey = matchSettings.getDataKey();
                                imageMatchTemplate = script.getMatchData(matchDataKey);
                            }
                        }

                        handler.capturePrepare(IXFactor.this, properties, imageMatchTemplate);
                    }
                }).start();

                // Pause before starting the factor until next is called
                synchronized (semaphore) {
                    Log.debug("Wait");
                    // The capture pauses here until next() or stop() is called, unless one came first.
                    while (!proceed && !stopped) {
                        semaphore.wait();
                    }
                    proceed = false;
                }

                // Record the factor start time
                factorStartTime = System.currentTimeMillis();
                // The first timing entry marks the factor start at 0 with zero duration.
                addTimingData(0, 0, null);

                // Show the layouts
                if (!stopped && layouts != null) {
                    long layoutStartTime;
                    long layoutEndTime;
                    long timeRelativeFactorStart;
                    boolean localRecognizerInUse;

                    int layoutsSize = layouts.size();
                    for (int i = 0; i < layoutsSize; i++) {
                        layout = (IXFactorLayout) layouts.elementAt(i);
                        long layoutTimeout;
                        layoutTimeout = layout.getTimeout();

                        // A layout with a timeout of 0 never uses the recognizer, even when "asr"
                        // is set, because that layout does not wait.
                        if ((layoutTimeout != 0) && recognizer != null
                                && layout.useASR()) {
                            localRecognizerInUse = true;
                        } else {
                            localRecognizerInUse = false;
                        }

                        // With recognizerAlwaysOn a recognizer, if any, is also started on layouts
                        // without ASR. Those layouts do not stop it here; it is shut down in the
                        // finally block.
                        if (localRecognizerInUse || (recognizerAlwaysOn && recognizer != null)) {
                            recognizer.start();
                            // Only the first layout waits for the start-listening callback before
                            // being shown.
                            if (i == 0) {
                                synchronized (semaphore) {
                                    Log.debug("Wait for asr");
                                    semaphore.wait();
                                }
                                Log.debug("asr ready");
                            }
                        }

                        layoutStartTime = System.currentTimeMillis();

                        handler.captureLayoutChanged(IXFactor.this, layout, i, layoutsSize);
                        // A timeout of -1 waits until next or stop, 0 returns at once, and a
                        // positive value waits up to that many milliseconds.
                        waitForTimeout(layoutTimeout);

                        // The recognizer is stopped before the stopped check, so its result is
                        // still produced when the capture is cancelled.
                        if (localRecognizerInUse) {
                            // stop before hiding the layout as this will
                            // return the result
                            recognizer.stop();
                        }
                        if (stopped) {
                            break;
                        }

                        // Keep track of the timings
                        layoutEndTime = System.currentTimeMillis();
                        // Convert from absolute system clock time to time relative to start time of the factor thread
                        timeRelativeFactorStart = layoutStartTime - factorStartTime;
                        // For example, a layout that starts 3200 ms after the factor and lasts
                        // 1800 ms is recorded as start 3.2 and duration 1.8.
                        addTimingData(timeRelativeFactorStart, layoutEndTime - layoutStartTime, null);
                    }
                }

                // Written even when the capture was stopped. This is why addMetadata rejects the
                // key.
                metadata.put(METADATA_TIMINGS, timings);

                handler.captureFinished(IXFactor.this, stopped);

            } catch (Exception e) {
                Log.exception(e, true);
                // getMessage may be null, so the error text can be null.
                handler.captureFailed(IXFactor.this, new IXError(ERROR_SCRIPT, e.getMessage()));
            } finally {
                stopSilenceTimer();

                // Clean up
                if (recognizer != null) {
                    recognizer.shutdown();
                }

                manualRecognizerHandling = false;

                synchronized (semaphore) {
                    // Set under the monitor. After this, capture can launch a new thread.
                    stopped = true;
                }

                // Just in case a UI is not running and waiting
                if (layout == null || !layout.useASR()) {
                    if (script != null) {
                        synchronized (script) {
                            script.woken = true;
                            script.notify();
                        }
                    }
                }
            }
        }

        // Manual recognizer start
        public void startRecognizer() {
            // Makes the next start or done callback skip advancing the layouts and skip notifying
            // the script.
            manualRecognizerHandling = true;
            if (recognizer != null) {
                recognizer.start();
            }
        }

        // Manual recognizer stop
        public void stopRecognizer() {
            manualRecognizerHandling = true;
            
            stopSilenceTimer();
            
            if (recognizer != null) {
                // Shuts the recognizer down rather than just stopping it.
                recognizer.shutdown();
            }
        }

        public void waitForTimeout(long timeout) throws InterruptedException {
            // Wait for the timeout
            synchronized (semaphore) {
                Log.debug("Wait: " + timeout);
                if (timeout != 0) {
                    if (timeout > 0) {
                        semaphore.wait(timeout);
                    } else {
                        semaphore.wait();
                    }
                }
            }
        }
    }
    
    /**
     * Milliseconds, that is 2 seconds.
     */
    private static final long DEFAULT_SILENCE_THRESHOLD = 2000;
    
    /**
     * Defines the result key used for the match result. 
     */
    public static final String MATCH_RESULT = "MatchResults";
    /**
     * Defines whether the match is successful.
     */
    public static final String MATCH = "MATCH";
    /**
     * Defines whether the match is not successful.
     */
    public static final String NO_MATCH = "NO_MATCH";
    /**
     * Supplied in the metadata, this data represents the timings of all the layouts displayed.
     */
    public static final String METADATA_TIMINGS = "timings";
}
