/*
 * Holds one script option: its required id, an optional description and the list of activity names
 * it enables. When no description is given, one is built by mapping known activity names to
 * display labels and joining them with commas.
 */
package com.qualevik.identityx.api.script;

import java.util.Enumeration;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class IXScriptOption
{
	private String description;
	private String id;
	private Vector activities;
	
	/**
	 * id and activities are required, so getString and getJSONArray throw JSONException when
	 * either is missing; each activity element is stored as a string.
	 */
	public IXScriptOption(JSONObject option) throws JSONException
	{
		JSONArray array;
		String activity;
		
		activities = new Vector();
		
		id = option.getString("id");
		description = option.optString("description");

		array = option.getJSONArray("activities");
		
		if (array != null)
		{
			for (int i = 0; i < array.length(); i++)
			{
				activity = array.optString(i);
				if (activity != null)
				{
					activities.addElement(activity);
				}
			}
		}
	}
	
	/**
	 * Unknown activity names pass through unchanged: ["face", "voice", "pin"] gives "Face, Voice,
	 * pin", and an empty list gives "None".
	 */
	private String createDescription()
	{
		String joined = null;
		
		for (Enumeration e = activities.elements(); e.hasMoreElements();)
		{
			String label = (String)e.nextElement();
			if (label.equals("face"))
			{
				label = "Face";
			}
			else
			if (label.equals("face-password"))
			{
				label = "Face+Password";
			}
			else
			if (label.equals("voice-face"))
			{
				label = "Face+Voice";
			}
			else
			if (label.equals("voice"))
			{
				label = "Voice";
			}
			else
			if (label.equals("activeDirectory"))
			{
				label = "Active Directory";
			}
			else
			if (label.equals("rsaSecurID"))
			{
				label = "RSA SecurID";
			}
			
			if (joined != null)
			{
				label = joined + ", " + label;
			}
			
			joined = label;
		}
		
		return (joined == null) ? "None" : joined;
	}
	
	/**
	 * Appends without removing duplicates, directly into the live list that getActivities returns.
	 */
	public void addActivities(Vector acts)
	{
		for (Enumeration e = acts.elements(); e.hasMoreElements();)
		{
			activities.addElement(e.nextElement());
		}
	}
	
	public Vector getActivities()
	{
		return activities;
	}
	
	public String getDescription()
	{
		return (description == null || "".equals(description)) ? createDescription() : description;
	}
	
	public String getId()
	{
		return id;
	}
}
