/*
 * Answers queries about capture properties held in one JSON object; every getter falls back to a
 * default when the object or the section it reads is absent. Liveness and match settings are
 * looked up per media section ("audio", "image" or "video") by two private helpers that wrap the
 * nested JSON in settings objects. Challenge phrases are derived from the audio liveness entries,
 * while the remaining getters read plain fields.
 */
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
     * Wraps each object in the section's "liveness" array and skips elements that are not objects.
     * It returns an empty vector, never null, so callers can enumerate the result directly.
     */
    private Vector getLivenessSettings(String topic)
    {
        Vector livenessSettings = new Vector();
        JSONObject section;
        JSONArray liveness;
        if (obj != null)
        {
            section = obj.optJSONObject(topic);
            if (section != null)
            {
                liveness = section.optJSONArray("liveness");
                if (liveness != null)
                {
                    for (int i = 0; i < liveness.length(); i++)
                    {
                        JSONObject settings = liveness.optJSONObject(i);
                        if (settings != null)
                        {
                            livenessSettings.addElement(new IXFactorLivenessSettings(settings));
                        }
                    }
                }
            }
        }
        return livenessSettings;
    }

    /**
     * Unlike the liveness lookup, this returns null when the section or its "match" object is
     * missing, so callers must check the result.
     */
    private IXFactorMatchSettings getMatchSettings(String topic)
    {
        IXFactorMatchSettings matchSettings = null;
        JSONObject section;
        JSONObject match;
        if (obj != null)
        {
            section = obj.optJSONObject(topic);
            if (section != null)
            {
                match = section.optJSONObject("match");
                if (match != null)
                {
                    matchSettings = new IXFactorMatchSettings(match);
                }
            }
        }
        return matchSettings;
    }

    /**
     * Copies each element of audio.encoding into an array of the same length. It returns null, not
     * an empty array, when the object, the section or the list is missing.
     */
    public String[] getAudioEncodings()
    {
        String[] list = null;
        JSONObject audio;
        JSONArray array;
        if (obj != null)
        {
            audio = obj.optJSONObject("audio");
            if (audio != null)
            {
                array = audio.optJSONArray("encoding");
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
        JSONObject audio;
        if (obj != null)
        {
            audio = obj.optJSONObject("audio");
            if (audio != null)
            {
                // optInt keeps the 8000 default when the key is missing.
                rate = audio.optInt("sample-rate", rate);
            }
        }
        return rate;
    }

    /**
     * Relies on the liveness lookup never returning null. Entries whose phrase is null are
     * skipped, so the result can be shorter than the liveness list.
     */
    public Vector getChallengePhrases()
    {
        Vector phrases = new Vector();
        Vector liveness = getAudioLivenessSettings();
        for (Enumeration e = liveness.elements(); e.hasMoreElements();)
        {
            IXFactorLivenessSettings settings = (IXFactorLivenessSettings)e.nextElement();
            String phrase = settings.getChallengePhrase();
            if (phrase != null)
            {
                phrases.addElement(phrase);
            }
        }
        return phrases;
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
     * Both pin bounds read top-level fields and return 0 when the object or the key is missing, so
     * 0 stands for unset as well as for zero.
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

    /**
     * False unless the video section exists and its "stream" flag is true.
     */
    public boolean isStreaming()
    {
        boolean streaming = false;
        JSONObject video;
        if (obj != null)
        {
            video = obj.optJSONObject("video");
            if (video != null)
            {
                streaming = video.optBoolean("stream");
            }
        }
        return streaming;
    }

    /**
     * Returns the empty string rather than null when there is no properties object.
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
