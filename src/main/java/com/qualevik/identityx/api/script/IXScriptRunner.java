/*
 * Drives a script's factors one at a time on a background thread, handing each factor to a script
 * handler for capture and submission. That thread and the public control methods share index,
 * capture, stopped and factor, and they coordinate through the script object's monitor and its
 * woken flag. The thread waits after each supported factor until woken is set or stopped. The
 * skip, retry and previous methods move index and then stop the current factor so the loop moves
 * on. With a transaction, captured data streams through a chunk manager whose completion callback
 * adds metadata to the current factor.
 */
package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.network.ChunkRequestListener;
import com.qualevik.identityx.api.network.ChunkRequestManager;
import com.qualevik.identityx.api.network.RequestListener;
import com.qualevik.identityx.api.util.Log;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.json.me.JSONException;

public class IXScriptRunner 
{
	private int index;
	private boolean stopped;
	private IXScript script;
	private IXFactor factor;
	private IXDefaultScriptHandler handler;
	private boolean capture;
	private ChunkRequestManager chunkManager;
	private IXTransaction transaction;
	
	public IXScriptRunner(IXTransaction transaction)
	{
		this(transaction, null);
	}

	/**
	 * With a transaction, the script comes from the transaction and caps is ignored. Without one,
	 * caps is parsed, and a parse failure leaves script null, which run then reports at once as
	 * completed with the cancelled flag set.
	 */
	public IXScriptRunner(IXTransaction transaction, String caps)
	{
		index = 0;
		stopped = true;
		script = null;
		factor = null;
		capture = true;
		this.transaction = null;
		chunkManager = null;			
		
		this.transaction = transaction;
		if (transaction != null)
		{
			// Ensure there are no left over factors
			transaction.getBiometrics().removeAllFactors();
			script = transaction.getScript();
			
			chunkManager = new ChunkRequestManager(transaction, new ChunkRequestListener() 
			{
				public void chunkRequestsCompleted(Hashtable values) 
				{
					// Add the factor metadata when the chunk request has completed
					Log.debug("CRM chunkRequestsCompleted: " + values);
					// factor is read when the callback fires, so the metadata goes to whichever
					// factor is current at that moment.
					if (factor != null)
					{
						factor.addMetadata(values);
					}
				}
			});
		}
		else
		if (caps != null)
		{
			try 
			{
				script = new IXScript(caps);
			}
			catch (JSONException e) 
			{
				Log.exception(e, false);
			}
		}
	}
	
	public IXScriptRunner(String caps)
	{
		this(null, caps);
	}
	
	/**
	 * Returns null for an empty list, and also for an out-of-range index, which is logged.
	 */
	private IXScriptOption getOptionFromIndex(Vector options, int optionIndex)
	{
		IXScriptOption option = null;
		if (options.size() == 0)
		{
			option = null;
		}
		else
		try 
		{
			option = (IXScriptOption)options.elementAt(optionIndex);
		}
		catch (Exception e)
		{
			Log.error("Script: Unknown option: " + optionIndex);
		}
		return option;
	}

	/**
	 * Set the enrollment or verification option with the given index
	 */
	private void setOption(int optionIndex, boolean enrollment)
	{
		Vector options = script.getOptions(enrollment);
		try 
		{
			// An empty list or a bad index leaves the current option unchanged.
			if (options.size() == 0)
			{
				// Do nothing
			}
			else
			{
				IXScriptOption option = (IXScriptOption)options.elementAt(optionIndex);
				setOption(option);
			}
		}
		catch (Exception e)
		{
			Log.error("Script: Unknown option: " + optionIndex);
		}
	}
	
	public void addChunk(DataInputStream chunk)
	{
		if (chunkManager != null)
		{
			chunkManager.addChunk(factor, chunk);
		}
	}
	
	public void cancel()
	{
		stop();
		if (chunkManager != null)
		{
			chunkManager.stop();
		}
	}
	
	public void clearData()
	{
		factor.clearResult(factor.getName());
	}

	public void finishedSendingChunks()
	{
		if (chunkManager != null)
		{
			chunkManager.stop();
		}
	}
	
	/*
	 * Get the options for an enrollment
	 */
	public Vector getEnrollOptions()
	{
		return script.getOptions(true);
	}

	public Vector getOptions(boolean enrollment)
	{
		return script.getOptions(enrollment);
	}

	public IXScript getScript()
	{
		return script;
	}
	
	public IXTransaction getTransaction()
	{
		return transaction;
	}
	
	/*
	 * Get the options for an authentication
	 */
	public Vector getVerifyOptions()
	{
		return script.getOptions(false);
	}
	
	/**
	 * In capture mode the call is passed to the current factor. Otherwise the thread is waiting
	 * without capture, so this switches back to capture and wakes it; woken is set first so the
	 * wake is not lost if the thread has not begun waiting yet.
	 */
	public void next()
	{
		if (capture)
		{
			if (factor != null)
			{
				factor.next();
			}
		}
		else
		{
			synchronized (script)
			{
				capture = true;
				script.woken = true;
				Log.debug("Script:notify");
				script.notifyAll();
			}
		}
	}
	
	/**
	 * Only stops the current factor; the loop then moves on because index already points past it.
	 */
	public void nextFactor()
	{
		if (script != null)
		{
			if (factor != null)
			{
				factor.stop();
			}
		}
	}
	
	public void previousFactor(boolean recapture)
	{
		if (script != null)
		{
			synchronized (script)
			{
				// The waiting thread cannot resume until this block releases the lock, so it sees
				// the new index and capture values.
				if (!capture)
				{
					// Stuck in 'next'
					script.woken = true;
					script.notifyAll();
				}
				capture = recapture;
				// On the third factor, index is 3; subtracting 2 gives 1, so the loop resumes at
				// the second factor. recapture decides whether that factor is captured again.
				if (index > 1)
				{
					index = index - 2;
				}
			}
			
			if (factor != null)
			{
				factor.stop();
			}
		}
	}
	
	/**
	 * The loop has already advanced index past the current factor, so stepping back one makes it
	 * run the same factor again once that factor stops: index 2 while on the second factor becomes
	 * 1.
	 */
	public void retryFactor()
	{
		if (script != null)
		{
			synchronized (script)
			{
				if (index > 0)
				{
					index = index - 1;
				}
			}
			
			if (factor != null)
			{
				factor.stop();
			}
		}
	}

	/**
	 * Starts the thread only when none is running, but the handler is replaced even while a run is
	 * in progress.
	 */
	public void run(IXDefaultScriptHandler scriptHandler)
	{
		handler = scriptHandler;
		if (!stopped)
		{
			// Script is running
		}
		else
		if (script != null)
		{
			new Thread(new ScriptThread()).start();
		} 
		else
		{
			scriptHandler.scriptCompleted(script, true);
		}
	}
	
	public void setEnrollmentOption(int optionIndex)
	{
		setOption(optionIndex, true);
	}
	
	/**
	 * Refused while the thread runs, because the factor list is built only once, when the thread
	 * starts.
	 */
	public void setOption(IXScriptOption option)
	{
		if (stopped)
		{
			script.setOption(option);
		}
		else
		{
			Log.error("Script: Option not set. Script is running");
		}
	}
	
	/**
	 * Set the option combining the enrollment and verification options with the given indexes
	 */
	public void setOptions(int enrollmentOptionIndex, int verificationOptionIndex)
	{
		Vector enrollOptions = getEnrollOptions();
		Vector verifyOptions = getVerifyOptions();
		
		// Get the enrollment option
		IXScriptOption enrollOption = getOptionFromIndex(enrollOptions, enrollmentOptionIndex);
		// Get the verification option
		IXScriptOption verifyOption = getOptionFromIndex(verifyOptions, verificationOptionIndex);

		// With both options found, the enrollment activities are appended to the verification
		// option, so factors for either are kept: verify [face] and enroll [voice] give [face,
		// voice]. With only one option found, that one is used; with neither, setOption(null)
		// clears the filter so all factors run.
		if (enrollOption != null)
		{
			Log.debug("activities: enroll: " + enrollOption.getActivities());
			if (verifyOption != null)
			{
				Log.debug("activities: verify: " + verifyOption.getActivities());
				// Append the enrollment activities to the verification option
				verifyOption.addActivities(enrollOption.getActivities());
			}
			else
			{
				verifyOption = enrollOption;
			}
		}
		
		if (verifyOption != null)
		{
			Log.debug("activities: " + verifyOption.getActivities());
		}
		
		// Set the combined option
		setOption(verifyOption);
	}

	/*
	 * Set the verification option with the given index
	 */
	public void setVerificationOption(int optionIndex)
	{
		setOption(optionIndex, false);
	}
	
	/**
	 * index already points at the next factor, so adding one skips that factor; stopping the
	 * current factor lets the loop continue.
	 */
	public void skipFactor()
	{
		if (script != null)
		{
			synchronized (script)
			{
				index++;
			}
			
			if (factor != null)
			{
				factor.stop();
			}
		}
	}
	
	/**
	 * Sets stopped under the lock and notifies without setting woken; the wait loop checks
	 * stopped, so it still exits.
	 */
	public void stop()
	{
		if (script != null)
		{
			Log.debug("Script: Stop");
			if (factor != null)
			{
				factor.stop();
			}
			synchronized (script)
			{
				stopped = true;
				script.notifyAll();
			}
		}
	}

	/**
	 * Does nothing once stopped, or when there is no listener or no transaction.
	 */
	public void submitData(RequestListener apiListener)
	{
		if (apiListener != null && transaction != null && !stopped)
		{
			transaction.submitData(factor, apiListener);
		}
	}
	
	/**
	 * Stores the data and the match result on the current factor before submitting it; null
	 * arguments are not stored.
	 */
	public void submitData(DataInputStream data, String matchResults, RequestListener apiListener)
	{
		if (apiListener != null && transaction != null && !stopped)
		{
			if (data != null)
			{
				factor.setResult(data);
			}
			
			if (matchResults != null)
			{
				factor.setResult(IXFactor.MATCH_RESULT, matchResults);
			}
			
			transaction.submitData(factor, apiListener);
		}
	}

	private class ScriptThread implements Runnable
	{
		public ScriptThread()
		{
		}
		
		/**
		 * Resets the shared state, then handles each supported factor in turn: in capture mode it
		 * starts chunk collection and asks the handler to capture, then it waits to be woken,
		 * waits for chunk data in capture mode, and submits the factor. Unsupported factors are
		 * passed over without any wait.
		 */
		public void run()
		{
			stopped = false;
			index = 0;
			factor = null;
			script.woken = false;

			try
			{
				handler.scriptStarted(script);
				
				Vector factors = script.getFactors();

				while (index < factors.size() && !stopped)
				{
					// index is advanced before the factor runs, which is why the control methods
					// subtract from it.
					factor = (IXFactor)factors.elementAt(index++);
					if (handler.isSupported(factor))
					{
						if (capture)
						{
							if (chunkManager != null)
							{
								chunkManager.start();
							}
							handler.scriptCaptureFactor(script, factor);
						}
						
						// Waits on the same lock the control methods use, until one of them or the
						// factor wakes it, or at once when that came first.
						synchronized (script)
						{
							while (!script.woken && !stopped)
							{
								script.wait();
							}
							script.woken = false;
						}
						
						if (capture)
						{
							if (chunkManager != null)
							{
								chunkManager.waitForData();
							}
						}
						
						handler.scriptSubmitFactor(transaction, factor);
					}
				}

			}
			catch (Exception e)
			{
				Log.exception(e, true);
			}

			// Reached after the loop ends normally, is stopped, or throws an Exception, so in each
			// of those cases the transaction is submitted and the handler is told.
			if (transaction != null)
			{
				transaction.submit(null);
			}
			
			// cancelled records whether stop ended the run; it is read before stopped is set back
			// to true.
			boolean cancelled = stopped;
			stopped = true;
			handler.scriptCompleted(script, cancelled);
		}
	}
}
