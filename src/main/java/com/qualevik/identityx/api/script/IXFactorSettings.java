/*
 * Wraps one JSON settings object and reads named fields through null-safe helpers, which give an
 * empty string or false when the object is absent; subclasses read their own keys through the
 * protected getString and getBoolean.
 */
package com.qualevik.identityx.api.script;

import org.json.me.JSONObject;

public class IXFactorSettings
{
	private JSONObject obj = null;

	IXFactorSettings(JSONObject obj)
	{
		this.obj = obj;
	}
	
	public String getAlgorithm()
	{
		return getString("algorithm");
	}
	
	protected boolean getBoolean(String name)
	{
		boolean value = false;
		if (obj != null)
		{
			value = obj.optBoolean(name);
		}
		return value;
	}

	public String getMethod()
	{
		return getString("method");
	}
	
	protected String getString(String name)
	{
		String value = "";
		if (obj != null)
		{
			value = obj.optString(name);
		}
		return value;
	}
	
	public String getThreshold()
	{
		return getString("threshold");
	}
	
}
