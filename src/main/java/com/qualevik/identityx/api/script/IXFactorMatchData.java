/*
 * Wraps a JSON object of named entries and decodes an entry's Base64 "value" field into bytes,
 * returning null when the object or the named entry is absent.
 */
package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.platform.Base64;

import org.json.me.JSONObject;

public class IXFactorMatchData
{
	private JSONObject obj = null;
	
	IXFactorMatchData(JSONObject obj)
	{
		this.obj = obj;
	}

	public byte[] getRaw(String name) 
	{
		byte[] bytes = null;
		if (obj != null)
		{
			JSONObject entry = obj.optJSONObject(name);
			if (entry != null)
			{
				String val = entry.optString("value");
				bytes = Base64.decode(val);
			}
		}
		return bytes;
	}

}
