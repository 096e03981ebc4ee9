package com.qualevik.identityx.api.script;

import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * 
 *  Layout item for a factor.
 *  
 *  Layouts define how captured factor data is displayed as well as actions
 *  to be taken on the factor.
 *  
 *  
 */
public class IXFactorLayout {
	
	/**
	 *  Flip from side to side transition
	 *  
	 */
	public static final String TRANSITION_FLIP = "flip";
	
	/**
	 *  Fade from one screen to the next transition
	 *  
	 */
	public static final String TRANSITION_FADE = "fade";
	
	/**
	 *  No transition
	 *  
	 */
	public static final String TRANSITION_NONE = "none";

    /**
     *  A credentials layout 
     *  
     */
    public static final String TYPE_CREDENTIALS = "credentials";

    /**
	 *  A number pad layout 
	 *  
	 */
	public static final String TYPE_KEYPAD = "keypad";

	/**
	 *  A knowledge factor layout
	 *  
	 */
	public static final String TYPE_KNOWLEDGE = "text-input";
	
	/**
	 *  A QA type layout
	 *  
	 */
	public static final String TYPE_QA = "qa";

	/**
     * A collection layout.
     */
    public static final String TYPE_COLLECTION = "collection";
	
	/**
	 * Null for the fallback layout. Every accessor checks for that.
	 */
	private JSONObject obj;
	/**
	 * In milliseconds. -1 means wait until next or stop, and 0 means do not wait.
	 */
	private long timeout;
	
	IXFactorLayout(JSONObject obj, long timeout) {
		this.obj = obj;
		this.timeout = timeout;
	}

	private boolean getBoolean(String key) {
		boolean result = false;
		if(obj != null) {
			// A missing key gives false.
			result = obj.optBoolean(key);
		} 
		return result;
	}
	
	private String getString(String key) {
		// Null only when there is no JSON. A missing key in the JSON gives optString's empty
		// string.
		String result = null;
		if(obj != null) {
			result = obj.optString(key);
		} 
		return result;
	}

	/**
	 * Returns the list of layout items.
	 * 
	 * @return Vector of IXFactorLayoutItem objects
	 */
	public Vector getItems(){
		Vector items = new Vector();
		if(obj != null){
			// Extract the array of items...
			JSONArray itemsArray = obj.optJSONArray("items");
			if(itemsArray != null){
				for(int i=0; i<itemsArray.length(); i++){
					// A non-object entry gives an item with no JSON, whose getters return "" and
					// false.
					JSONObject object = itemsArray.optJSONObject(i);
					IXFactorLayoutItem item = new IXFactorLayoutItem(object);
					items.addElement(item);
				}
			}
		}
		return items;
	}
	
	/**
	 * @return timeout in milliseconds
	 */
	public long getTimeout(){
		return this.timeout;
	}
	
	/**
	 * Returns the title, if applicable.
	 */
	public String getTitle() {
		return getString("title");
	}
	
	/**
	 * @return the transition type e.g. 'none' or 'fade' as set
	 *  by one of the TRANSITION type constants
	 *  
	 *  @see #TRANSITION_FADE
	 *  @see #TRANSITION_FLIP
	 *  @see #TRANSITION_NONE
	 */
	public String getTransition() {
		String type = getString("transition");
		if(type == null){
			// Reached only when the layout has no JSON. A missing "transition" key yields "", not
			// "none".
			type = TRANSITION_NONE;
		}
		return type;
	}

	/**
	 * Returns the type of layout.
	 */
	public String getType() {
		return getString("type");
	}

	/**
	 *  Returns true if the factor is a keypad factor
	 */
	public boolean isKeypad(){
		// Case-sensitive. A null type gives false.
		return TYPE_KEYPAD.equals(getType());
	}
	
	/**
	 * Returns whether ASR should be enabled.
	 * 
	 * @return ASR flag
	 */
	public boolean useASR() {
		return getBoolean("asr");
	}
	
}
