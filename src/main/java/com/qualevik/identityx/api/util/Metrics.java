/*
 * Times method calls by name. start adds a new timestamped data point under a method name, and
 * stop fills in the duration and outcome of the latest point for that name. toString flattens
 * every point into one line that begins with the id, and save writes that line to a file in
 * external storage. stop must follow start for the same name.
 */
package com.qualevik.identityx.api.util;

import com.qualevik.identityx.api.platform.Files;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * @hide
 */
public class Metrics
{
	private static final String DATA_FILE = "metrics.txt";

	private String id;
	private Hashtable map;

	//
	// Constructors
	//

	public Metrics(String id)
	{
		this.id = id;
		this.map = new Hashtable();
	}

	//
	// Public methods
	//

	public String getDataFile(Object param)
	{
		// The directory string is joined to the file name as it is returned, with no separator
		// added between them.
		return Files.getExternalStorageDirectory() + DATA_FILE;
	}

	public void reset()
	{
		map.clear();
	}

	public void save(Object param)
	{
		//  Write metrics data to a file
		try
		{
			Files.write( getDataFile( param ), toString().getBytes() );
		}
		catch (IOException x)
		{
			// A failed write is only logged; the recorded points stay in the map.
			Log.error("Metrics: " + x.getMessage());
		}
	}

	public void start(String methodName)
	{
		Vector v = (Vector) map.get(methodName);
		if (v == null)
		{
			v = new Vector();
			map.put(methodName, v);
		}

		DataPoint dp = new DataPoint();
		v.addElement(dp);
	}

	public void stop(String methodName, boolean success)
	{
		Vector v = (Vector) map.get(methodName);
		if (v != null)
		{
			// Only the most recent point is closed. With two overlapping starts under one name,
			// the earlier point keeps duration 0 and success false.
			DataPoint dp = (DataPoint) v.lastElement();
			if (dp != null)
				dp.done(success);
		}
	}

	public String toString()
	{
		String result = id;

		for (Enumeration e = map.keys(); e.hasMoreElements();)
		{
			String methodName = (String) e.nextElement();
			Vector v = (Vector) map.get(methodName);
			if (v != null)
			{
				for (int i = 0; i < v.size(); i++)
				{
					DataPoint dp = (DataPoint) v.elementAt(i);

					// With id "abc" and one 120 ms successful "login" call, the result is
					// "abc,login,120,true;". Methods appear in Hashtable enumeration order, not in
					// call order.
					result = result + "," + methodName + "," + dp.getDuration() + "," + dp.isSuccess() + ";";
				}
			}
		}

		return result;
	}

	//
	// Private methods
	//

	private class DataPoint
	{
		private long start;
		private long duration;
		private boolean success;

		public DataPoint()
		{
			start = System.currentTimeMillis();
		}

		public void done(boolean success)
		{
			// Measured from the moment the point was created in start.
			this.duration = System.currentTimeMillis() - start;
			this.success = success;
		}

		public long getDuration()
		{
			return duration;
		}

		public boolean isSuccess()
		{
			return success;
		}
	}

}
