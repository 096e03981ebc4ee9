package com.qualevik.identityx.api.script;

import java.util.Enumeration;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class IXFactorProperties
{
    private JSONObject obj = null;

    public IXFactorProperties(JSONObject obj)
    {
        this.obj = obj;
    }

    /**
     * Builds one IXFactorLivenessSettings per object in topic.liveness, skipping entries that are
     * not objects. A missing path gives an empty Vector, never null.
     */
    private Vector getLivenessSettings(String topic)
    {
        Vector v = new Vector();
        JSONObject tmp;
        JSONArray audio;
        if (obj != null)
        {
            tmp = obj.optJSONObject(topic);
            if (tmp != null)
            {
                audio = tmp.optJSONArray("liveness");
                if (audio != null)
                {
                    for (int i = 0; i < audio.length(); i++)
                    {
                        JSONObject settings = audio.optJSONObject(i);
                        if (settings != null)
                        {
                            v.addElement(new IXFactorLivenessSettings(settings));
                        }
                    }
                }
            }
        }
        return v;
    }

    /**
     * Returns null when topic.match is absent, so callers must check before use.
     */
    private IXFactorMatchSettings getMatchSettings(String topic)
    {
        IXFactorMatchSettings s = null;
        JSONObject tmp;
        JSONObject audio;
        if (obj != null)
        {
            tmp = obj.optJSONObject(topic);
            if (tmp != null)
            {
                audio = tmp.optJSONObject("match");
                if (audio != null)
                {
                    s = new IXFactorMatchSettings(audio);
                }
            }
        }
        return s;
    }

    /**
     * Returns null, not an empty array, when audio.encoding is absent. Each entry is read through
     * optString, so a non-string entry comes back as text.
     */
    public String[] getAudioEncodings()
    {
        String[] list = null;
        JSONObject tmp;
        JSONArray array;
        if (obj != null)
        {
            tmp = obj.optJSONObject("audio");
            if (tmp != null)
            {
                array = tmp.optJSONArray("encoding");
                if (array != null)
                {
                    int length = array.length();
                    list = new String[length];
                    for (int i = 0; i < length; i++)
                    {
                        list[i] = array.optString(i);
                    }
                }
            }
        }
        return list;
    }

    public Vector getAudioLivenessSettings()
    {
        return getLivenessSettings("audio");
    }

    /**
     * 8000 applies when there is no properties object, no audio section or no sample-rate in it.
     */
    public int getAudioSampleRate()
    {
        int rate = 8000;
        JSONObject tmp;
        if (obj != null)
        {
            tmp = obj.optJSONObject("audio");
            if (tmp != null)
            {
                rate = tmp.optInt("sample-rate", rate);
            }
        }
        return rate;
    }

    /**
     * Keeps the challenge phrases in liveness order and drops settings whose phrase is null.
     */
    public Vector getChallengePhrases()
    {
        Vector v = new Vector();
        Vector liveness = getAudioLivenessSettings();
        for (Enumeration e = liveness.elements(); e.hasMoreElements();)
        {
            IXFactorLivenessSettings settings = (IXFactorLivenessSettings)e.nextElement();
            String phrase = settings.getChallengePhrase();
            if (phrase != null)
            {
                v.addElement(phrase);
            }
        }
        return v;
    }

    public Vector getImageLivenessSettings()
    {
        return getLivenessSettings("image");
    }

    public IXFactorMatchSettings getImageMatchSettings()
    {
        return getMatchSettings("image");
    }

    /**
     * 0 when the key or the whole properties object is missing.
     */
    public int getMaxPinLength()
    {
        int length = 0;
        if (obj != null)
        {
            length = obj.optInt("pin-max");
        }
        return length;
    }

    public int getMinPinLength()
    {
        int length = 0;
        if (obj != null)
        {
            length = obj.optInt("pin-min");
        }
        return length;
    }

    public Vector getVideoLivenessSettings()
    {
        return getLivenessSettings("video");
    }

    public boolean isStreaming()
    {
        boolean streaming = false;
        JSONObject tmp;
        if (obj != null)
        {
            tmp = obj.optJSONObject("video");
            if (tmp != null)
            {
                streaming = tmp.optBoolean("stream");
            }
        }
        return streaming;
    }

    /**
     * Gives an empty string rather than "null" when no properties object was given.
     */
    public String toString()
    {
        String string = "";
        if (obj != null)
        {
            string = obj.toString();
        }
        return string;
    }
}
