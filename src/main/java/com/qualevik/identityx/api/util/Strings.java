/*
 * Lenient conversion and formatting helpers. The number and boolean parsers return 0 or false on
 * null or bad input instead of throwing. The time formatters build zero-padded clock strings
 * through getStringWithMinDigits. replace and split match plain substrings, not patterns.
 */
package com.qualevik.identityx.api.util;

import com.qualevik.identityx.api.platform.Device;

import java.util.Date;

/**
 *
 * @hide
 */
public class Strings
{

	public static boolean booleanValue(String s)
	{
		if (s != null)
		{
			s = s.toLowerCase();
			// "True" and "t" give true, "1" gives true through intValue, and "0", "-3" and "yes"
			// give false.
			return s.startsWith("t") || (intValue(s) > 0);
		}
		else
		{
			return false;
		}
	}

	public static double doubleValue(String s)
	{
		try
		{
			if (s != null)
				return Double.parseDouble(s);
			else
				return 0;
		}
		catch (Exception x)
		{
			return 0;
		}
	}

	public static Date getDateFromString(String dateString)
			throws Exception
	{
		return Device.parseDateString(dateString);
	}

	public static String getStringWithMinDigits(int value, int minDigits)
	{
		String result = String.valueOf(value);
		if(result.length() < minDigits)
		{
			String zeroPrefix = "";
			
			// For value 7 and minDigits 3, two zeros are prepended to give "007"; a value already
			// long enough is returned unchanged.
			int zerosNeeded = minDigits - result.length();
			for(int i=0; i<zerosNeeded; i++)
			{
				zeroPrefix += '0';
			}
			
			result = zeroPrefix + result; 
			
		}
		
		return result;
	}

	//  Builds a time string in the format HH:MM:SS 
	public static String getTimeString(int ms)
	{
		// For 5,400,000 ms this gives hours 1 and minutes 30, so the result is "1:30:00". Seconds
		// are always written as 00.
		int hours = ms / (1000 * 60 * 60);
		int minutes = Math.abs( (ms % (1000 * 60 * 60)) / (1000 * 60) );
		return hours + ":" + getStringWithMinDigits(minutes, 2) + ":00";
	}

	//  Builds a time string in the format HH:MM:SS.mmm 
	public static String getTimeString(Double time)
	{
		if(time != null)
		{
			double seconds = time.doubleValue();
			// For 125.25 seconds: minutes 2, remainder 5, and milliseconds floor(250 + 0.5) = 250,
			// giving "00:02:05.250". The hours part is always "00", and minutes are not capped at
			// 59.
			int minutes = (int) Math.floor(seconds / 60);
			int remainder = (int) (seconds - (minutes * 60));
			int milliseconds = (int) Math.floor( ((seconds - (minutes * 60) - remainder) * 1000) + 0.5 );
			return "00:" + getStringWithMinDigits(minutes, 2) + ":" + getStringWithMinDigits(remainder, 2) + "." + getStringWithMinDigits(milliseconds, 3);
		}
		
		return "00:00:00.000";
	}
	
	public static int intValue(String s)
	{
		try
		{
			if (s != null)
				return Integer.parseInt(s);
			else
				return 0;
		}
		catch (Exception x)
		{
			return 0;
		}
	}
	
	public static long longValue(String s)
	{
		// Stays 0 for null or unparsable input, because the exception is swallowed.
		long result = 0L;
		
		if(s != null)
		{
			try
			{
				result = Long.parseLong(s);
			}
			catch(Exception e) {}
		}
		
		return result;
	}

	public static String replace(String s, String sub, String with)
	{
		StringBuffer buf = new StringBuffer();
		int i = 0;

		while (true)
		{
			// Matches are replaced left to right without overlapping, so replacing "aa" with "b"
			// in "aaa" gives "ba".
			int e = s.indexOf(sub, i);
			if (e < 0) break;

			buf.append(s.substring(i, e));
			buf.append(with);
			i = e + sub.length();
		}

		buf.append(s.substring(i));

		return buf.toString();
	}

	public static String[] split(String s, String delim)
	{
		String[] result = null;
		int counter = 0;
		int i = 0;

		// A null input or a null or empty delimiter returns null, not an empty array.
		if (s == null || delim == null || delim.length() == 0)
			return result;

		//  Remove the delimiter if the string starts with it
		if (s.startsWith(delim))
			s = s.substring(delim.length());

		//  Make sure the string ends with the delimiter
		if (s.endsWith(delim) == false)
		{
			// The added trailing delimiter lets each loop treat every piece as text followed by a
			// delimiter. Example: ",a,,b" with "," becomes "a,,b," and yields ["a", "", "b"];
			// "a,b," yields only ["a", "b"].
			s = s + delim;

			i = 0;
			counter = 0;
		}

		// The first pass counts pieces so the array can be sized; the second pass fills it.
		for (; ; )
		{
			int e = s.indexOf(delim, i);
			if (e == -1)
				break;

			counter++;
			i = e + delim.length();
		}

		result = new String[counter];

		counter = 0;
		i = 0;

		for (; ; )
		{
			int e = s.indexOf(delim, i);
			if (e == -1)
				break;

			result[counter] = s.substring(i, e);
			i = e + delim.length();
			counter++;
		}

		return result;
	}

}
