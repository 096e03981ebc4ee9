/*
 * Collects log lines through one shared instance. The static debug, info, error and exception
 * helpers format each message as "[time][level] text", send it to the device system log, and keep
 * it in an in-memory list that is trimmed once it grows too large. exception also passes the
 * message to the service's tracker when one is set. getCurrent and toString read the kept lines
 * under the same lock that write uses.
 */
package com.qualevik.identityx.api.util;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.IXTracker;
import com.qualevik.identityx.api.platform.Device;

import java.util.Vector;

/**
 *
 * @hide
 */
public class Log
{
	/**
	 * When the kept list grows past this many entries, the oldest half is dropped, so the 101st
	 * entry trims the list back to 51.
	 */
	private static final int MAX = 100;

	/**
	 * Guards entries only; the system log write happens before this lock is taken.
	 */
	private final Object lock = new Object();
	private Vector entries = new Vector();

	/**
	 * The holder's field is first set when getInstance is called, so the constructor, and with it
	 * Device.initSystemLog, runs once.
	 */
	private static class Singleton
	{
		public static final Log instance = new Log();
	}

	//
	// Private constructors
	//

	private Log()
	{
		Device.initSystemLog();
	}

	//
	// Public methods
	//

	public static void debug(String text)
	{
		Log.getInstance().write("DBG", text);
	}

	public static void error(String text)
	{
		Log.getInstance().write("ERR", text);
	}

	public static void exception(Exception e, boolean caught)
	{
		// A null message is not stored, because write ignores null text, but it is still passed on
		// to the tracker.
		Log.getInstance().write("EXC", e.getMessage());

		IXTracker ixTracker = IXService.getInstance().getTracker();
		if(ixTracker != null)
			ixTracker.sendException(e.getMessage(), caught);
	}

	public static Log getInstance()
	{
		return Singleton.instance;
	}

	public static void info(String text)
	{
		Log.getInstance().write("INF", text);
	}

	public static void setLevel()
	{
	}

	//
	// Private methods
	//

	private void write(String level, String text)
	{
		// Null text is dropped entirely: nothing goes to the system log or to the list.
		if (text != null)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("[");
			buffer.append(Device.getTimeAsString());
			buffer.append("]");
			buffer.append("[");
			buffer.append(level);
			buffer.append("] ");
			buffer.append(text);

			String entry = buffer.toString();

			Device.writeToSystemLog( entry );

			synchronized (lock)
			{
				entries.addElement(entry);

				if (entries.size() > MAX)
				{
					// Removing index 0 fifty times drops the 50 oldest entries in order.
					for (int i = 0; i < MAX / 2; i++)
					{
						entries.removeElementAt(0);
					}
				}
			}
		}
	}

	//
	// Interface methods
	//

	public String[] getCurrent()
	{
		synchronized (lock)
		{
			// The returned array is a snapshot, so later writes do not change it.
			String[] result = new String[entries.size()];
			for (int i = 0; i < result.length; i++)
			{
				result[i] = (String) entries.elementAt(i);
			}
			return result;
		}
	}

	public String toString()
	{
		synchronized (lock)
		{
			StringBuffer buffer = new StringBuffer();

			for (int i = 0; i < entries.size(); i++)
			{
				buffer.append(entries.elementAt(i));
				buffer.append("\n");
			}

			return buffer.toString();
		}
	}

}
