/*
 * Static helpers that turn date strings and VaultItem timestamps into short, locale-formatted text
 * and count the days left before an expiry. Each String entry point parses through getDate, which
 * turns a parse exception into the epoch. The Date overloads use the current time when given null.
 */
package com.qualevik.vaultx.ui;

import com.qualevik.identityx.api.util.Strings;
import com.qualevik.vaultx.api.VaultItem;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTime {

	/**
	 * Equals 86,400,000 ms; the product is computed in int arithmetic but stays well below the int
	 * limit.
	 */
	public final static long MILLISECONDS_IN_DAY = 1000*60*60*24;
	
	public static String getLastUpdateTime(VaultItem item) {
		
		// Uses the creation date when the item has no last-updated date.
		String timeString = item.getLastUpdatedDate();
		if(timeString==null){
			timeString = item.getCreatedDate();
		}
		return getFormattedDate(timeString);
	}
	
	
	public static String getFormattedDate(String date) {
		return getFormattedDate(getDate(date));
	}

	public static String getFormattedDate(Date date) {
		
		Date target;
		
		if(date!=null){
			target = date;
		}
		else {
			target = new Date();
		}
		
		DateFormat sdf = java.text.DateFormat.getDateInstance(DateFormat.SHORT);
		
		return sdf.format(target);
	}
	
	public static String getFormattedTime(String date) {
		return getFormattedTime(getDate(date));
	}

	public static String getFormattedTime(Date date) {
		
		Date target;
		
		if(date!=null){
			target = date;
		}
		else {
			target = new Date();
		}
		
		DateFormat sdf = java.text.DateFormat.getTimeInstance(DateFormat.SHORT);
		
		return sdf.format(target);
	}

	public static String getFormattedTimeAndDate(String date) {
		
		Date target = getDate(date);
		
		if(target==null){
			target = new Date();
		}
		
		DateFormat sdfDate = java.text.DateFormat.getDateInstance(DateFormat.SHORT);
		DateFormat sdfTime = java.text.DateFormat.getTimeInstance(DateFormat.SHORT);
		
        Calendar now = Calendar.getInstance();
        
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTime(target);

        //Show only the time for dates on the current day
        if ((now.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR)) && (now.get(Calendar.MONTH) == targetCal.get(Calendar.MONTH)) && now.get(Calendar.DAY_OF_MONTH) == targetCal.get(Calendar.DAY_OF_MONTH)) {
		
			// The same-day test compares year, month and day of month in the default time zone, so
			// a timestamp from today shows only its time and one from any other day shows only its
			// date.
			return sdfTime.format(target);
		}
		else {
			return sdfDate.format(target);
		}
	}
	
	public static long getDays(String expired, int graceperiod) {

		long days = 0;
		
		Date now = new Date();
		Date expiry = getDate(expired);

		// The deadline is the expiry moved forward by graceperiod+1 whole days, and the result is
		// the whole days left, rounded down. Example: with expiry 1.5 days from now and
		// graceperiod 0, the difference is 2.5 days and the method returns 2; a deadline already
		// passed returns 0.
		long exp = expiry.getTime() + (MILLISECONDS_IN_DAY * (graceperiod+1));
		long n = now.getTime();
		
		long diff = (exp-n);
		
		if(diff>0){
			//Total days is the whole number of days left remaining before expiry
			//Add 1 day to this, to represent the last day as well
			days = diff/MILLISECONDS_IN_DAY;
		}
		
		return days;
	}

	private static Date getDate(String date) {
		
		Date rtn;

		try {
			rtn = Strings.getDateFromString(date);
		} catch (Exception e) {
			// A string that fails to parse becomes the epoch, not null, so callers format or count
			// from 1970 rather than from now.
			rtn = new Date(0);
		}
		
		return rtn;
	}
}
