/*
 * Wraps Recognizer with a worker thread and the one-time setup it depends on. install() copies the
 * acoustic-model and language-model asset folders to internal storage, builds the static decoder
 * Config pointing at them, and creates the audio folder. createSpeechRecognizer() then builds a
 * Recognizer from that Config and folder, so install must succeed first. start() launches the
 * worker thread on first use and posts START; shutdown() posts SHUTDOWN and lets the next start()
 * launch a fresh thread.
 */
package com.qualevik.identityx.api.platform.speech;

import android.content.Context;
import android.content.res.AssetManager;

import com.qualevik.identityx.api.platform.Files;

import edu.cmu.pocketsphinx.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SpeechRecognizer {
	
	private final static String TEMP_FOLDER = "identityx_audio/";
	
    static {
        try {        	
      		System.loadLibrary( "pocketsphinx_jni" );
        }
        catch  ( Error e ) {
            android.util.Log.e( "Recognizer", e.getLocalizedMessage() );
        }
    };
    
    private final static String HMM = "model/hmm/en_US/hub4wsj_sc_8k";
    private final static String LM = "model/lm/en_US";
    
    /**
     * Both are set by install(). Until then they are null, and the constructor passes them on
     * unchanged.
     */
    private static Config config;
    private static String audioFilePath;
	private Recognizer recognizer = null;
	private Thread thread = null;

	/**
	 * Package-private, so outside code goes through createSpeechRecognizer, which turns
	 * construction failures into a null result.
	 */
	SpeechRecognizer(Config c) {
		recognizer = new Recognizer( c, audioFilePath );
	}

	/**
	 * Factory creation method.
	 * 
	 * @return the recognizer instance, or null if it cannot be created for any reason.
	 */
	public static SpeechRecognizer createSpeechRecognizer() {
	
		try {

			return new SpeechRecognizer( config );
			
		} catch ( Error e ) {
			android.util.Log.e( "Recognizer", e.getLocalizedMessage() );
		} catch ( Exception e ) {
			android.util.Log.e( "Recognizer", e.getLocalizedMessage() );
		}
		
		return null;
	}
	
	public void setRecognitionListener( RecognitionListener listener ) {
		this.recognizer.setRecognitionListener( listener );
	}
	
	public boolean isReady() {
		// True only while the worker is LISTENING, that is, after a START succeeded and before
		// STOP or SHUTDOWN.
		return this.recognizer.isListening();	
	}

    public void start() {
    	// The thread is created once per shutdown cycle; repeated start() calls only post START
    	// again.
    	if ( thread == null ) {
	    	thread = new Thread( recognizer );
	    	thread.start();
    	}
    	recognizer.start();
    }
    
    public void stop() {
    	recognizer.stop();
    }
    
    public void shutdown() {
    	// Posts SHUTDOWN only if a worker was started. Clearing thread lets the next start()
    	// launch a new one on the same Recognizer.
    	if ( thread != null ) {
        	recognizer.shutdown();
    	}
    	thread = null;
    }
    
	/**
	 * Delete files from the cache Audio folder.
	 */
	public static void removeAudioFiles() {
		Files.deleteDir( audioFilePath );
	}
		  	  
    public static boolean install(Object context, boolean reinstall ) {
	
  	  try {
  		  
			// context is typed Object and cast here. A non-Context argument throws, which is
			// caught below and makes install return false.
			Context ctx = (Context)context;
			String path = Files.getInternalStorageDirectory(ctx);

		  	  	// With reinstall false, files already present under path are kept.
		  	  	copyAssets(ctx, HMM, path, reinstall );
		  	  	copyAssets(ctx, LM, path, reinstall );

			config = new Config();
			// The storage directory string is used as a plain prefix, so it needs a trailing
			// separator for these paths to land inside it.
			config.setString( "-hmm", path + HMM );
		  	config.setString( "-dict", path + LM + "/nato.dic" );
		  	config.setString( "-lm", path + LM + "/nato.lm" );
	      	// 8000 Hz matches Recognizer.SAMPLE_RATE.
	      	config.setFloat( "-samprate", 8000 );
          config.setInt( "-maxhmmpf", 2000 );
	      	config.setInt( "-maxwpf", 10 );
	      	config.setInt( "-ds", 1 );
	      	config.setInt( "-topn", 4 );
	      	config.setInt( "-pl_window", 4 );
	    	config.setInt( "-kdmaxdepth", 6 );
	    	config.setInt( "-kdmaxbbi", 16 );
          config.setBoolean( "-backtrace", true );
          config.setBoolean( "-bestpath", false );
            		            	
	      	// Recognizer writes its .wav recordings here on SHUTDOWN, and removeAudioFiles deletes
	      	// this folder.
	      	audioFilePath = Files.getInternalStorageDirectory(ctx) + TEMP_FOLDER;
			  File folders = new File( audioFilePath );
			  folders.mkdirs();
	
		  	return true;
	      } catch ( Error e ) {
	    	  android.util.Log.e( "Recognizer", e.getLocalizedMessage() );
	      } catch ( Exception e ) {
	    	  android.util.Log.e( "Recognizer", e != null ? e.getLocalizedMessage() : "" );
	      }
	      return false;
	      
      }
  
      /**
       * Copies one asset directory level, without recursion. Existing files are kept unless
       * reinstall is set. The first error is logged and thrown, so the install fails.
       */
      private static void copyAssets(Context ctx, String path, String destination, boolean reinstall ) throws Exception {
    	  AssetManager assetManager = ctx.getAssets();
  		try {
  			String[] files = assetManager.list( path );

  			File folders = new File( destination + path );
  			folders.mkdirs();
 				for ( String filename : files ) {
			  		// The target is destination + path + "/" + filename, for example path + LM +
			  		// "/nato.dic" for the dictionary the config points at.
			  		String absolutefilename = path + "/" + filename;
			  		File file = new File( destination + absolutefilename );
			  		if ( ! reinstall && file.exists() ) {
			  			android.util.Log.d("Recognizer", "Already installed: " + destination + absolutefilename );
			  		} else {
			  			InputStream in = assetManager.open( absolutefilename );
			  			OutputStream out = new FileOutputStream( file );
			  			try {
			  				copyFile(in, out);
			  				android.util.Log.d("Recognizer", "Install: " + destination + absolutefilename );
			  			} finally {
			  				// copyFile leaves both streams open; they are closed here even if the
			  				// copy throws, with out flushed first.
			  				in.close();
			  				out.flush();
			  				out.close();
			  			}
			  		}
 				}
  		} catch (Exception e) {
  			android.util.Log.e("Recognizer", e.getMessage() );
  			throw e;
  		}
  	}
  	
  	private static void copyFile( InputStream in, OutputStream out) throws Exception {
  	    byte[] buffer = new byte[1024];
  	    int read;
  	    // Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read.
  	    while( (read = in.read(buffer)) != -1 ) {
  	      out.write(buffer, 0, read);
  	    }
  	}
}
