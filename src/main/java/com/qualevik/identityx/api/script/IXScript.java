/*
 * Parses a capture script document whose single top-level key names the script, and keeps its
 * version, language, capture list, options and match data. Factors are built from the capture list
 * on demand. When an option has been set, only factors whose id is among its activities are kept,
 * and factors found in the first verification option are moved to the front. The object also
 * serves as the monitor, with its woken flag, that the script runner's thread waits on. Info
 * summarises every capture entry and ignores any option.
 */
package com.qualevik.identityx.api.script;

import com.qualevik.identityx.api.util.Log;

import java.util.Enumeration;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class IXScript
{
	private IXScriptOption option;
	private JSONArray capture;
	private JSONObject options;
	private IXFactorMatchData data;
	/**
	 * Set with each notify on this script's monitor, so that a notify sent before the script
	 * runner waits is not lost.
	 */
	boolean woken;

	private String name;
	private String version;
	private String language;

	/**
	 * Summary filled in by getInfo: the names of all capture factors, plus flags and a question
	 * count taken from their layouts. The has checks are substring matches against those names.
	 */
	public class Info
	{
		boolean keypad;
		boolean collection;
		int questions;
		Vector factors;
		
		public Info()
		{
			keypad = false;
			collection = false;
			questions = 0;
			factors = new Vector();
		}
		
		/**
		 * Counts the factor names that contain word anywhere in them, not only exact matches.
		 */
		private int count(String word)
		{
			int count = 0;
			for (int i = 0; i < factors.size(); i++)
			{
				if (((String)factors.elementAt(i)).indexOf(word) >= 0)
				{
					count++;
				}				
			}
			return count;
		}
		
		private boolean find(String word)
		{
			return find(word, factors);
		}
		
		/**
		 * Returns true at the first name containing word as a substring, and false for an empty
		 * vector.
		 */
		private boolean find(String word, Vector names)
		{
			boolean found = false;
			for (int i = 0; i < names.size(); i++)
			{
				if (((String)names.elementAt(i)).indexOf(word) >= 0)
				{
					found = true;
					break;
				}
			}
			return found;
		}
		
		public int getNumberOfQuestions()
		{
			return questions;
		}
		
		public int getNumberOfTextFactors()
		{
			return count(IXFactor.TEXT);
		}
		
		public Vector getRequiredFactors()
		{
			return factors;
		}
		
		public boolean hasAudio()
		{
			return find(IXFactor.AUDIO);
		}
		
		public boolean hasCollection()
		{
			return collection;
		}
		
		public boolean hasFace()
		{
			return (find(IXFactor.PHOTO) || find(IXFactor.VIDEO_PWORD) || find(IXFactor.VIDEO_VOICE));
		}
		
		public boolean hasKeypad()
		{
			return keypad;
		}
		
		public boolean hasPIN()
		{
			return find(IXFactor.VIDEO_PWORD);
		}
		
		public boolean hasVideo()
		{
			return find(IXFactor.VIDEO);
		}
	}
	
	/**
	 * Takes the first key the parsed object yields as the script name, so the document is expected
	 * to have one top-level key; an empty object makes nextElement throw. version, language and
	 * capture are required and throw JSONException when missing, while options and data may be
	 * absent.
	 */
	public IXScript(String json) throws JSONException 
	{
		JSONObject document;
		JSONObject script;

		document = new JSONObject(json);

		name = (String)document.keys().nextElement();
		script = document.getJSONObject(name);
		if (script != null)
		{
			version = script.getString("version");
			language = script.getString("language");

			capture = script.getJSONArray("capture");
			options = script.optJSONObject("options");

			Log.debug("CAPS: data: ");
			// data is created even when there is no "data" object, in which case it wraps null and
			// getRaw yields null.
			data = new IXFactorMatchData(script.optJSONObject("data"));
		}
	}
	
	/**
	 * Only the first verification option is consulted, because the loop breaks after one pass.
	 * With no verification options the result is false.
	 */
	private boolean isVerificationFactor(IXFactor factor)
	{
		boolean found = false;
		Vector verificationOptions = this.getOptions(false);
		for (Enumeration e = verificationOptions.elements(); e.hasMoreElements();)
		{
			IXScriptOption verificationOption = (IXScriptOption)e.nextElement();
			found = verificationOption.getActivities().contains(factor.getId());
			break;
		}
		return found;
	}
	
	/**
	 * Builds new factor objects on each call. With an option set, an entry is kept only if the
	 * option's activities contain its id. Verification factors are inserted at index 0, so several
	 * of them end up in reverse capture order ahead of the rest: capture [A(verify), B, C(verify)]
	 * gives [C, A, B].
	 */
	public Vector getFactors() throws JSONException 
	{
		IXFactor factor;
		JSONObject entry;
		Vector factors = new Vector();
		
		if (capture != null)
		{
			for (int i = 0; i < capture.length(); i++)
			{
				entry = capture.optJSONObject(i);
				if (entry != null)
				{
					factor = new IXFactor(this, entry, true);
					if ((option == null) || option.getActivities().contains(factor.getId()))
					{
						if (isVerificationFactor(factor))
						{
							factors.insertElementAt(factor, 0);
						}
						else
						{
							factors.addElement(factor);
						}
					}
				}
			}
		}
		
		return factors;
	}
	
	/**
	 * Walks every capture entry regardless of the selected option. A failure on any entry,
	 * including a null capture list, is logged and ends the walk, and the info gathered so far is
	 * returned.
	 */
	public IXScript.Info getInfo()
	{
		Info info = new Info();

		try 
		{
			for (int i = 0; i < capture.length(); i++)
			{
				JSONObject entry = capture.getJSONObject(i);
				IXFactor factor = new IXFactor(this, entry, false);
				info.factors.addElement(factor.getName());
				Vector layouts = factor.getLayouts();
				for (int j = 0; j < layouts.size(); j++)
				{
					String type = ((IXFactorLayout)layouts.elementAt(j)).getType();
					if (IXFactorLayout.TYPE_KEYPAD.equals(type))
					{
						info.keypad = true;
					}
					else
					if (IXFactorLayout.TYPE_COLLECTION.equals(type))
					{
						info.collection = true;
					}
					else
					if (IXFactorLayout.TYPE_QA.equals(type))
					{
						info.questions++;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.exception(e, false);
		}
		
		return info;
	}
	
	public String getLanguage()
	{
		return language;
	}
	
	public byte[] getMatchData(String key)
	{
		return (data == null) ? null : data.getRaw(key);
	}

	public String getName()
	{
		return name;
	}
	
	/**
	 * Without an option, counts the raw capture entries, including any that are not objects. With
	 * an option, it builds the filtered factor list and counts that, giving 0 if parsing fails.
	 */
	public int getNumberOfFactors()
	{
		if (option == null)
		{
			return (capture == null) ? 0 : capture.length();
		}
		else
		{
			int size = 0;
			try 
			{
				size = getFactors().size();
			}
			catch (JSONException e)
			{
				// Ignore
			}
			return size;
		}
	}

	/**
	 * Reads the "enrollment" or "verification" array and builds new option objects on each call,
	 * so changes made to a returned option do not show up in later calls. Entries that fail to
	 * parse are logged and skipped.
	 */
	public Vector getOptions(boolean enrollment)
	{
		JSONObject item;
		JSONArray options;
		Vector list = new Vector();

		if (this.options != null)
		{
			options = this.options.optJSONArray(enrollment ? "enrollment" : "verification");
	
			if (options != null)
			{
				for (int i = 0; i < options.length(); i++)
				{
					item = options.optJSONObject(i);
					if (item != null)
					{
						try 
						{
							list.addElement(new IXScriptOption(item));
						} 
						catch (Exception e) 
						{
							Log.exception(e, false);
						}
					}
				}
			}
		}

		return list;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	public void setOption(IXScriptOption option)
	{
		this.option = option;
	}
}
