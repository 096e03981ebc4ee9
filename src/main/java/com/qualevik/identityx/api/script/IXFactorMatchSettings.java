/*
 * Reads match settings, the data key and the results-only flag, through the null-safe getters of
 * the base settings class.
 */
package com.qualevik.identityx.api.script;

import org.json.me.JSONObject;

public class IXFactorMatchSettings extends IXFactorSettings
{
	IXFactorMatchSettings(JSONObject obj) 
	{
		super(obj);
	}

	public String getDataKey() 
	{
		return getString("dataId");
	}

	public boolean isSendResultOnly() 
	{
		return getBoolean("send-match-results-only");
	}
}
