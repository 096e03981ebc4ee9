/*
 * Static helpers that report facts about the Android device and app, build and persist device
 * identifiers, and keep small values in the default shared preferences. Call setContext first: the
 * static context it sets is used by the network checks, the identifier builders, the preference
 * readers and writers and the resource lookup, and most of them fall back to a default when it is
 * null. getDeviceLockedUniqueID caches its result in a static field, so setUniqueIDPrefix and
 * setContext must run before its first call to take effect there. The OTP key store in this
 * package uses that identifier as its entry password.
 */
package com.qualevik.identityx.api.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class Device
{
	/**
	 * Library version appended after the app version by getVersion, for example "1.2/3.0.0".
	 */
	final private static String VERSION = "3.0.0";

	/**
	 * Leading text of getDeviceLockedUniqueID; it is also that method's whole result while no
	 * context is set.
	 */
	private static String prefix = "UID";

	private static Context context = null;

	public static void setUniqueIDPrefix(String value)
	{
		prefix = value;
	}

	/**
	 * The argument is cast to Context, so anything else fails here with a ClassCastException.
	 */
	public static void setContext(Object ctx)
	{
		context = (Context)ctx;
	}

	public static String createUUID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * True only when the active network is connected and its type name is exactly "WIFI"; without
	 * a context, a connectivity service or an active network it returns false.
	 */
	public static boolean isWifiAvailable()
	{
		boolean result = false;
 		
		if(context != null)
		{
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if(conMan != null)
			{
	            NetworkInfo info = conMan.getActiveNetworkInfo();
	            if(info != null)
				{
		            if(info.isConnected()) 
					{
						result = "WIFI".equals(info.getTypeName());
		            }
				}
			}
	    }
			
		return result;
	}

	// Without a context the network is assumed to be available
	public static boolean isNetworkAvailable() 
	{
		// Starts true only when there is no context; with a context, one CONNECTED entry from
		// getAllNetworkInfo is needed to make it true.
		boolean result = (context == null);
 		
		if(context != null)
		{
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if(conMan != null)
			{
				NetworkInfo[] networkInfo = conMan.getAllNetworkInfo();
			    if(networkInfo != null)
				{
			    	for(int i=0; i<networkInfo.length; i++)
					{
						if(networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
						{
							result = true;
							break;
						}
					}
			    }
			}
	    }
			
	    return result;
	}

	public static String getLanguage()
	{
		Locale locale = Locale.getDefault();
		return locale.toString();
	}

	public static boolean isVideoSupported()
	{
		return (getFrontCameraInfo() != null);
	}

	/**
	 * 270 is returned when there is no front camera, or when the API level is too old for camera
	 * info.
	 */
	public static int getVideoOrientation()
	{
		int result = 270;
		Camera.CameraInfo info = getFrontCameraInfo();
		if(info != null)
		{
			result = info.orientation;
		}
		return result;
	}

    /**
     * Scans every interface and returns the first address that is not loopback and parses as IPv4.
     * It returns "" when none is found or when listing the interfaces throws.
     */
    public static String getIPAddress()
    {
		String result = "";
    	try 
    	{
    		List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
        	{
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs)
            	{
                    if (!addr.isLoopbackAddress())
                	{
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPV4 = InetAddressUtils.isIPv4Address(sAddr); 
                        if (isIPV4)
                        {
                        	return sAddr;
                        }
                    }
                }
            }
        } 
    	catch (Exception e) 
    	{
        }

		return result;
    }

    private static Camera.CameraInfo getFrontCameraInfo()
    {
    	return getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT);	
    }

    /**
     * Reuses one CameraInfo object for every index and stops at the first match, so the returned
     * object holds that camera's fields. Below Gingerbread, or with no camera facing that way, it
     * returns null.
     */
    private static Camera.CameraInfo getCameraInfo(int facing)
    {
        Camera.CameraInfo result = null;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                int numberOfCameras = Camera.getNumberOfCameras();
    			Camera.CameraInfo info = new Camera.CameraInfo();
                for(int i = 0; i < numberOfCameras; i++)
                {
                    Camera.getCameraInfo(i, info);
                    if(info.facing == facing)
                    {
                        result = info;
                        break;
                    }
                }
            }

        return result;
    }
		
	/**
	 * Built once as prefix + telephony device id + ANDROID_ID, skipping whichever is null, then
	 * kept in uid for all later calls. Without a context it returns the bare prefix and caches
	 * nothing.
	 */
	public static String getDeviceLockedUniqueID()
	{
		String result = prefix;
		
		if(context != null)
		{
			if(uid == null)
			{
				String device_id = "";
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if(tm != null)
				{
					device_id = tm.getDeviceId();
				}
	
				String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
	
				uid = prefix;
				if(device_id != null)
				{
					uid += device_id;
				}
				
				if(android_id != null)
				{
					uid += android_id;
				}
			}
	
			result = uid;
		}
			
		return result;
	}

    /**
     * Cache for getDeviceLockedUniqueID; the local variable of the same name in getUniqueID does
     * not touch it.
     */
    private static String uid = null;

	/**
	 * Loads or creates a random UUID under the given key ("uid" when storageName is null), then
	 * appends the hash codes of the device id and ANDROID_ID. Each hash code may be negative,
	 * which puts a '-' inside the result.
	 */
	public static String getUniqueID(String storageName) 
	{
		String uid = "";
		Context context = Device.context;
		try
		{
			if(context != null)
			{
		        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Device.context);
				if(sp != null)
				{
					String key = "uid";
					if(storageName != null)
					{
						key = storageName;
					}
					
			        // An empty stored value counts as missing, so a fresh UUID is generated and
			        // committed before any suffix is added. Only the bare UUID is stored, so the
			        // suffixes are recomputed on every call.
			        uid = sp.getString(key, "");
			        if("".equals(uid))
			        {
			        	uid = UUID.randomUUID().toString();
			        	SharedPreferences.Editor editor = sp.edit();
				        editor.putString(key, uid);
				        editor.commit();
			        }

					TelephonyManager tm = (TelephonyManager) Device.context.getSystemService(Context.TELEPHONY_SERVICE);
					if(tm != null)
					{
						String device_id = tm.getDeviceId();
						if(device_id != null)
						{
							uid += device_id.hashCode();			
						}
					}

					String android_id = Settings.Secure.getString(Device.context.getContentResolver(), Settings.Secure.ANDROID_ID); 
					if(android_id != null)
					{
						uid += android_id.hashCode();
					}
				}
			}
		}
		catch(Exception e)
		{	
		}
		
		// "" when there is no context or when any step throws.
		return uid;
	}

	/**
	 * Same key rule as getUniqueID; the key is removed only if it holds a non-empty value, so the
	 * next getUniqueID call makes a new UUID.
	 */
	public static void removeUniqueID(String storageName) 
	{
		Context context = Device.context;
		try
		{
			if(context != null)
			{
		        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Device.context);
		        if(sp != null)
				{
					String key = "uid";
					if(storageName != null)
					{
						key = storageName;
					}
					
			        String unique = sp.getString(key, "");
			        if(!("".equals(unique)))
			        {
			        	SharedPreferences.Editor editor = sp.edit();
			        	editor.remove(key);
				        editor.commit();
			        }
		        }
			}
		}
		catch(Exception e)
		{	
			Log.d("Identityx", "Exception removeUniqueId ");
		}
	}

	public static String getManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public static String getOS()
	{
		String result = "Android ";
		result += Build.VERSION.RELEASE;
		return result;
	}

	public static String getModel()
	{
		return Build.MODEL;
	}

	public static String getAudioFormat()
	{
		return "WAV";
	}

	public static String getImageFormat()
	{
		return "JPG";
	}

	/**
	 * Gives "versionName/3.0.0", or "NA" when the package lookup throws.
	 */
	public static String getVersion()
	{
		String result = "NA";

		try
		{
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pinfo.versionName;
			
			version = version + "/" + Device.VERSION;
			result = version;
		}
		catch(Exception e)
		{
		}		
		
		return result;
	}

	/**
	 * "NA" when the lookup or the cast of the label to String throws.
	 */
	public static String getAppName()
	{
		String result = "NA";

		try
		{
		    PackageManager pm = context.getPackageManager();
		    ApplicationInfo ai = pm.getApplicationInfo( context.getPackageName(), 0);
		    result = (String) pm.getApplicationLabel(ai);
		}
		catch(Exception e)
		{
		}		
		
		return result;
	}

    private static Date parseDate(String dateformat, String dateString, TimeZone timeZone)
    {
        Date result = null;
        try
        {
            SimpleDateFormat format = new SimpleDateFormat(dateformat);
            if(timeZone != null)
            {
                format.setTimeZone(timeZone);
            }
            result = format.parse(dateString);
        }
        catch (Exception e)
        {
        }

        return result;
    }

	/**
	 * Tries three patterns in order: with a zone text read in the default zone, then with a
	 * literal 'Z' read as UTC, then with no zone read as UTC. It returns null when all three fail.
	 */
	public static Date parseDateString(String dateString)
	{
 		Date result = parseDate("yyyy-MM-dd'T'HH:mm:ss.SSSzzz", dateString, null);
 		if(result == null)
 		{
            result = parseDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", dateString, TimeZone.getTimeZone("UTC"));
            if(result == null)
            {
                result = parseDate("yyyy-MM-dd'T'HH:mm:ss.SSS", dateString, TimeZone.getTimeZone("UTC"));
            }
 		}
		return result;
	}

 	/**
 	 * Fields are not zero-padded, so 9 h 5 min 7 s gives "9:5:7".
 	 */
 	public static String getTimeAsString()
 	{
 		String result = "";
        
 		Calendar c = Calendar.getInstance();
 		int hours = c.get(Calendar.HOUR_OF_DAY);
 		int minutes = c.get(Calendar.MINUTE);
 		int seconds = c.get(Calendar.SECOND);
        result = hours + ":" + minutes + ":" + seconds;
 		return result;
 	}
	
 	public static void initSystemLog()
 	{
 	}
 	
	public static boolean writeToSystemLog(String message)
	{
        Log.i("IdentityX", message);
		return true;
	}

	/**
	 * The sign of the code is dropped, so -12 and 12 both look up the string resource "ERROR_12".
	 * getIdentifier gives 0 when no such resource exists, and the result stays null.
	 */
	public static String getResourceString(int error)
	{
		int abserror = Math.abs(error);
		String result = null;
		if(Device.context != null)
		{
			String name = "ERROR_" + abserror;
			int rid = Device.context.getResources().getIdentifier(name, "string", Device.context.getPackageName());
			if(rid > 0)
			{
				result = Device.context.getString(rid);
			}
		}	
		return result;
	}
	/**
	 * Every value is stored as a string, non-String values through toString, and committed
	 * synchronously.
	 */
	public static void write(String key, Object value) throws Exception
	{
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp != null)
		{
	        SharedPreferences.Editor editor = sp.edit();

	        if(value instanceof String)
	        {
	        	editor.putString(key, (String) value);
	        }
	        else
	        {
	            editor.putString(key, value.toString());
	        }
	        
	        editor.commit();
		}
	}

	/**
	 * Returns "" for a missing key, so callers cannot tell a missing entry from an empty one.
	 */
	public static Object read(String key) throws Exception
	{
		Object result = null;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp != null)
		{
			result = sp.getString(key, "");
		}
        
		return result;
	}

    /**
     * Serializes each entry as "tid,url;" into the single "urls" preference, for example {a→x}
     * becomes "a,x;". The order follows the Hashtable enumeration.
     */
    public static void write(Hashtable ht)
	{
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp != null)
		{
			String data = "";
			String tid, url, pair;

			Enumeration tids = ht.keys();
			while(tids.hasMoreElements())
			{
				tid = (String)tids.nextElement();
				url = (String)ht.get(tid);
				pair = tid + "," + url;
				data += pair + ";";
			}
			
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("urls", data);
			editor.commit();
		}
	}

	/**
	 * Reverses the no-argument write format: it splits on ';' and then on ','. Only pieces with
	 * exactly two parts are kept, so an empty store, or a url containing a comma, adds nothing for
	 * that entry.
	 */
	public static Hashtable read()					
	{
		Hashtable ht = new Hashtable();

		try
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			if(sp != null)
			{
				String urls = sp.getString("urls", "");
				String[] list = urls.split(";");
				for(int i=0; i<list.length; i++)
				{
					if(list[i] != null)
					{
						String[] pair = list[i].split(",");
						if(pair.length == 2)
						{
							String tid = pair[0];
							String url = pair[1];
							ht.put(tid, url);
						}
					}
				}
			}
		}
		catch(Exception e)
		{	
		}
		
		return ht;
	}
	
	/**
	 * URL form decoding and encoding using UTF-8.
	 */
	public static String decode(String value) throws UnsupportedEncodingException
	{
		return URLDecoder.decode(value, "UTF-8");
	}
	
	public static String encode(String data) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(data, "UTF-8");
	}
	
}
