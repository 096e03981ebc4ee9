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
	 * id and activities are required and throw JSONException when missing; description is
	 * optional.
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
	 * Joins the display labels of the activities in order, e.g. [face, voice] gives "Face, Voice".
	 * Unknown ids are shown unchanged, and an empty list gives "None".
	 */
	private String createDescription()
	{
		String s = null;
		
		for (Enumeration e = activities.elements(); e.hasMoreElements();)
		{
			String a = (String)e.nextElement();
			if (a.equals("face"))
			{
				a = "Face";
			}
			else
			if (a.equals("face-password"))
			{
				a = "Face+Password";
			}
			else
			if (a.equals("voice-face"))
			{
				a = "Face+Voice";
			}
			else
			if (a.equals("voice"))
			{
				a = "Voice";
			}
			else
			if (a.equals("activeDirectory"))
			{
				a = "Active Directory";
			}
			else
			if (a.equals("rsaSecurID"))
			{
				a = "RSA SecurID";
			}
			
			if (s != null)
			{
				a = s + ", " + a;
			}
			
			s = a;
		}
		
		return (s == null) ? "None" : s;
	}
	
	/**
	 * Appends in place without removing duplicates; the Vector returned by getActivities changes
	 * too.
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
		// A missing or empty description falls back to one built from the activities.
		return (description == null || "".equals(description)) ? createDescription() : description;
	}
	
	public String getId()
	{
		return id;
	}
}
