package com.qualevik.identityx.api.script;

import org.json.me.JSONObject;

/**
 * 
 *  Item that is part of a {@link IXFactorLayout} object.
 *  
 *  
 */
public class IXFactorLayoutItem {

	private JSONObject obj;
	
	IXFactorLayoutItem(JSONObject obj) {
		this.obj = obj;
	}
	
	private boolean getBoolean(String key) {
		boolean result = false;
		if(obj != null) {
			result = obj.optBoolean(key, false);
		} 
		return result;
	}
	
	private String getString(String key) {
		// Defaults to "" instead of null, so toString never returns null for an item with no JSON.
		String result = "";
		if(obj != null) {
			result = obj.optString(key);
		} 
		return result;
	}
	
	/**
	 *  Returns the item identifier
	 */
	public String getId(){
		return getString("id");
	}
	
	/**
	 *  Returns the layout item key
	 */
	public String getKey(){
		return getString("key");
	}
	
	/**
	 *  Returns the layout item label, usually a title that would 
	 *  be displayed next to the object
	 */
	public String getLabel(){
		return getString("label");
	}
	
	/**
     * @return whether the item should be presented as a number.
     */
    public boolean isFormatNumber(){
        // Case-insensitive, so "Number" and "NUMBER" also match.
        return "number".equalsIgnoreCase(getString("format"));
    }

    /**
	 * @return whether or not the item should be protected from view.
	 */
    public boolean isSecure(){
        return getBoolean("secure");
    }
    

	/**
	 *  Returns the layout item label
	 */
	public String toString(){
		// Lists and pickers that render items show the label.
		return getLabel();
	}
	
	
}
