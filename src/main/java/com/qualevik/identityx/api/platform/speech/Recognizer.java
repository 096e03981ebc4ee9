/*
 * Runs a PocketSphinx decoder on its own thread, driven by a one-slot mailbox of START, STOP and
 * SHUTDOWN events that start(), stop() and shutdown() post under lock. The run loop sleeps while
 * idle. While listening, it takes buffers from the queue that the Audio recorder fills, calibrates
 * a silence threshold from the first buffer with nonzero RMS, and feeds buffers to the decoder
 * once speech is detected. Levels, hypotheses, errors and the final recording reach the
 * RecognitionListener. start() also arms a two-minute timer that reports a timeout and shuts down.
 */
package com.qualevik.identityx.api.platform.speech;

import android.os.SystemClock;

import com.qualevik.identityx.api.platform.Audio;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class Recognizer implements Runnable {

	/**
	 * Two minutes in milliseconds (2 * 60 * 1000 = 120000); after that, the timer armed by start()
	 * forces a shutdown.
	 */
	private final static long TIMEOUT = 2 * 60 * 1000;
	/**
	 * Matches the 8000 Hz -samprate that SpeechRecognizer.install sets for the decoder.
	 */
	private static final int SAMPLE_RATE = 8000;
	
	RecognitionListener listener;
    Audio recorder = null;
    Timer timer = null;
    
    Config config;
    Decoder decoder;
    
    String path = null;
    
    enum Event {
    	NONE,
    	START,
    	STOP,
    	SHUTDOWN
    };
    enum State {
    	IDLE,
    	LISTENING
    };

    boolean reset;
    
    /**
     * Filled by the Audio recorder created in run(), and drained on STOP so that a later START
     * does not decode stale audio.
     */
    LinkedBlockingQueue<Audio.AudioBuffer> audioq;
    // Guards mailbox, which each command reassigns.
    final Object lock = new Object();
    /**
     * Holds only the latest unread event: a new command overwrites one the run loop has not read
     * yet, and the loop resets it to NONE after each read.
     */
    Event mailbox;
    /**
     * Written only by the constructor and the run loop; isListening() reads it from other threads
     * without taking the lock.
     */
    State state;
	
    /**
     * The decoder is built once here and reused across utterances, each bracketed by startUtt and
     * endUtt in run().
     */
    public Recognizer(Config c, String path) {
    	
        config = c;

        decoder = new Decoder(config);
        this.path = path;
        this.state = State.IDLE;
        reset = true;
        audioq = new LinkedBlockingQueue<Audio.AudioBuffer>();
        mailbox = Event.NONE;
    }     

    public RecognitionListener getRecognitionListener() {
    	return this.listener;
    }
    
    public void setRecognitionListener( RecognitionListener listener ) {
    	this.listener = listener;
    }
    
    /**
     * The threshold is the RMS of a single buffer; any later buffer whose RMS reaches it counts as
     * speech.
     */
    private int calibrate( short[] data ) {
    	return rms( data );
    }
    /**
     * The comparison is strict, so a buffer whose RMS equals the threshold counts as speech.
     */
    private boolean silence( short[] data, int threshold ) {
    	return rms( data ) < threshold;
    }
    /**
     * Calculate the RMS of a buffer of audio around its mean, rounded to an int.
     * Returns 0 for a null or empty buffer.
     */
    public static int rms( short[] data ) {
    	if ( data == null || data.length == 0 ) {
    		return 0;
    	}
    	double sum = 0;
    	for ( int i = 0; i < data.length; i++ ) {
    		double ds = data[ i ];
    		sum += ds;
    	}
    	double average = sum / data.length;
    	
    	double sumMeanSquare = 0d;
    	for (int i = 0; i < data.length; i++) {
    		double ds = data[i];
	         sumMeanSquare += Math.pow(ds - average, 2d);
	    }
    	// This is the population deviation. For {0, 4}: the mean is 2, the squares sum to 4 + 4 =
    	// 8, 8 / 2 = 4, and the root is 2. A constant buffer gives 0 because the mean is
    	// subtracted.
    	double rootMeanSquare = Math.pow(sumMeanSquare / data.length, 0.5d);
	    // Adding 0.5 before truncating rounds to the nearest int, so 2.5 becomes 3 and 2.4 becomes
	    // 2.
	    return (int)( 0.5d + rootMeanSquare );
    }
    public boolean isListening() {
    	return this.state == State.LISTENING;
    }
    
    /**
     * Locals carry the last hypothesis, the speech flag and the calibration state across
     * iterations. The loop ends only after SHUTDOWN, an interrupted wait, or a recorder that fails
     * to start.
     */
    @Override
    public void run() {

    	boolean done = false;
    	state = State.IDLE;
    	String partial_hyp = null;
    	boolean speechDetected = false;
    	boolean init = false;
    	int threshold = 0;
    	
        // Raises this thread to Android's urgent-audio priority so that buffers are taken from the
        // queue promptly.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        while ( ! done ) {

        	// Wait for something to do.
            Event todo = Event.NONE;
        	synchronized ( lock ) {
        		
        		todo = mailbox;
        		
        		// Blocks only when idle with nothing posted. While listening, the loop keeps
        		// running and is paced by audioq.take() instead.
        		if ( state == State.IDLE && todo == Event.NONE ) {
        			try {
        				android.util.Log.d( this.getClass().getName(), "waiting" );
        				// The posting methods call notifyAll before assigning, but this wait can
        				// only return after the poster leaves the lock, so mailbox already holds
        				// the new event here.
        				lock.wait();
        				todo = mailbox;
        			} catch (InterruptedException e) {
        				android.util.Log.e( this.getClass().getName(), "Interrupted waiting for mailbox, shutting down" );
        				todo = Event.SHUTDOWN;	
        			}

        		}
        		// Consumes the event so that the same command is not handled twice.
        		mailbox = Event.NONE;
        	}
        	
        	switch ( todo ) {
            	// While listening, this case occurs on every buffer. While idle, it means the wait
            	// returned without an event.
            	case NONE:
            		if ( state == State.IDLE ) {
                		android.util.Log.e( this.getClass().getName(), "Received NONE in mailbox when IDLE, threading error?" );	            				
            		}
            		break;
           	case START:
					if ( state == State.IDLE ) {
    	 				android.util.Log.d( this.getClass().getName(), "START" );
        	 			// The recorder is kept across STOP/START pairs, so calibration (init) runs
        	 			// only when a new recorder is made, that is, on the first START after
        	 			// construction or after SHUTDOWN.
        	 			if ( recorder == null ) {
        	 				recorder = new Audio( SAMPLE_RATE, audioq );
        	 				init = true;
        	 			}

        	 			if ( recorder.start() ) {
        	 				decoder.startUtt();
        		 			state = State.LISTENING;	            					
        	 			} else {
        	 				// A recorder that fails to start ends the whole loop, not just this
        	 				// utterance, and the listener receives error code -1.
        	 				recorder = null;
        	 				state = State.IDLE;
        	 				done = true;
        	 				
        	 				if ( listener != null ) {
        	 					listener.onRecognizerError( -1 );
        	 				}
        	 			}
				
					}
 	 				break;
 	 			case STOP:
					// Ignored when already idle. Otherwise the recorder is paused rather than
					// released, so the next START reuses it.
					if ( state != State.IDLE ) {
	    	 			android.util.Log.d( this.getClass().getName(), "STOP" );
						recorder.pause();
						decoder.endUtt();
		 				
						
						// Buffers captured before the pause are discarded so that they are not
						// decoded in the next utterance.
						if ( audioq != null ) {
							// Drain the queue.
							Audio.AudioBuffer ab = null;
							do {
								ab = audioq.poll();
							} while ( ab != null );
						}
	 					state = State.IDLE;
					}
 	 				break;
 	 			case SHUTDOWN:
 	    	 		android.util.Log.d( this.getClass().getName(), "SHUTDOWN" );
					// Sets an output file named by the current time in milliseconds under path,
					// stops the recorder, and then opens that file for the listener. If opening
					// fails, the error is logged and onRecognizerDone is not called.
					if ( recorder != null ) {
						
						String filename = path + ""+System.currentTimeMillis()+".wav";
						recorder.setOutputPath( filename );
						recorder.stop();
						
						try {
							if ( listener != null ) {
								FileInputStream fis = new FileInputStream( filename );
								listener.onRecognizerDone( new BufferedInputStream( fis ) );									
							}
						} catch ( Exception ex ) {
							android.util.Log.d( this.getClass().getName(), ex.getMessage() );	
						}
					}

					// endUtt is called only when an utterance was started and not already ended by
					// STOP.
					if ( state == State.LISTENING ) {
						decoder.endUtt();
					}
					
					recorder = null;
					state = State.IDLE;
					done = true;

					break;
        	}
						
			// audioq.take() blocks, so a command posted while listening is handled only after the
			// next buffer arrives.
			if ( state == State.LISTENING ) {
				try {

					// Take the next audio buffer and send it to the engine and/or the listener
					// as available.
					Audio.AudioBuffer ab = audioq.take();
					
					// Calibration repeats on each buffer until one has a nonzero RMS. A flat
					// buffer, such as all zeros, leaves init set, so nothing is decoded and
					// onRecognizerStartListening is not sent yet.
					if ( init ) {
						threshold = calibrate( ab.buffer );
						
	    	 			android.util.Log.d( this.getClass().getName(), "Threshold: " +threshold );
						
						if ( threshold > 0 ) {
							init = false;
							if ( listener != null ) {
								listener.onRecognizerStartListening();
							}
						}
					} else {
	
						// The first buffer at or above the threshold sets speechDetected and is
						// reported with level 0. From then on, each buffer is decoded and reported
						// with its own RMS.
						if ( ! speechDetected ) {
							boolean sil = silence( ab.buffer, threshold );
							if ( ! sil ) {
								speechDetected = true;
								
								if ( listener != null ) {
									listener.onRecognizerSpeechDetected( threshold, 0 );
								}
							}						
						}
						
						if ( speechDetected ) {
							
							if ( listener != null ) {
								listener.onRecognizerSpeechDetected( threshold, rms( ab.buffer ) );
							}
				            decoder.processRaw( ab.buffer, ab.buffer.length, false, false );
				            Hypothesis hyp = decoder.getHyp();
			            	if ( hyp != null ) {
			            		String hypstr = hyp.getHypstr();
			            		// A hypothesis is reported only when its text changes. Reporting
			            		// also clears speechDetected, so decoding pauses until the next
			            		// buffer at or above the threshold.
			            		if ( hypstr != null && ! hypstr.equals( partial_hyp ) ) {
				    	 			android.util.Log.d( this.getClass().getName(), "Hypothesis: " +hypstr );
				    	 			
				    	 			// Reports the hypothesis as covering the last 2500 ms,
				    	 			// measured from the recorder's start time and clamped at 0.
				    	 			// For example, 4000 ms after start gives a timestamp of 1500.
				    	 			long time = SystemClock.uptimeMillis() - recorder.getStartTime() - 2500L;
				    	 			if ( time < 0 )
				    	 				time = 0;
			            			if ( listener != null ) {
			            				listener.onRecognizerPartialResults( hypstr, time, 2500L );
			            			}
				            		
				            		speechDetected = false;
				            		
			            		}
			            		// Remembers the latest text, whether reported or not, so an
			            		// unchanged hypothesis is not sent again.
			            		partial_hyp = hypstr;
			            	}
			            
			            }
					
					}
					
				} catch ( Exception ex ) {
	    	 		// Any failure here, including an interrupted take(), is logged and the loop
	    	 		// continues.
	    	 		android.util.Log.d( this.getClass().getName(), "Interrupted in audioq.take" );
				}
			}
        }
    }

    
    /**
     * Re-arms the timeout on every call. The task runs on the Timer's own thread, so
     * onRecognizerTimedOut and the resulting shutdown() come from outside the worker thread.
     */
    public void start() {
    	
    	if ( timer != null ) {
    		timer.cancel();
    	}
    	timer = new Timer();
    	timer.schedule( new TimerTask() {
			
			@Override
			public void run() {
				if ( listener != null ) {
					listener.onRecognizerTimedOut();
				}
				shutdown();
			}
		}, TIMEOUT );
    	
		synchronized ( lock ) {
			// A pending SHUTDOWN is not overwritten, so shutdown still wins over a later start().
			// The new timer has already been armed by this point.
			if ( mailbox == Event.SHUTDOWN ) {
				return;
			}
	        lock.notifyAll();
		    mailbox = Event.START;			
		}
    }		

    /**
     * Cancels the timeout so that a stopped recognizer is not shut down by it; the next start()
     * arms a new one.
     */
    public void stop() {
    	
    	if ( timer != null ) {
    		timer.cancel();
    	}
    	
		synchronized ( lock ) {
	        lock.notifyAll();
		    mailbox = Event.STOP;			
		}
    }
    
    /**
     * Also called by the timeout task. The worker thread exits after it handles this event.
     */
    public void shutdown() {

    	if ( timer != null ) {
    		timer.cancel();
    	}
		
		synchronized ( lock ) {
	        lock.notifyAll();
		    mailbox = Event.SHUTDOWN;			
		}
    }
}
