/*
 * Wraps the app's default SharedPreferences as a string key-value store, with typed helpers built
 * on defaults() and setDefaults(). Every value is kept as a string: flags as "0" or "1", times as
 * decimal text, string lists as a JSON array. Reading a missing key through defaults() also writes
 * the supplied default back, so later reads find it stored. Device identifiers live here too: a
 * legacy UDID under YLUDID and a version 2 UDID under YLUDID_2, generated once and then persisted.
 */
package li.yapp.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class YLDefaultManager {

	public static String LOADED_WELCOME_URLS;
	public static String KEY_DEBUG_ENDPOINT_INDEX;
	private Context						context;
	private static YLDefaultManager		instance;
    public	final static String			UDID_VERSION		= "2";
    public	final static String			KEY_YLUDID			= "YLUDID";
    public	final static String			KEY_YLUDID_2		= "YLUDID_2";

	static
	{
		LOADED_WELCOME_URLS = "LoadedWelcomeURLs";
		KEY_DEBUG_ENDPOINT_INDEX = "DEBUG_ENDPOINT_INDEX";
	}

	public static YLDefaultManager getInstance(Context context)
	{
		// Only the first context is kept; the constructor is public, so separately built instances
		// use their own context.
		if(instance == null)
		{
			instance = new YLDefaultManager(context);
		}
		return instance;
	}

	public YLDefaultManager(Context context)
	{
		this.context	= context;
	}

	public String isCacheImage()
	{
		return defaults("YLISCacheImage", "0");
	}

	public void setIsCacheImage(String yes)
	{
		setDefaults(yes, "YLISCacheImage");
	}

	public String getEmail()
	{
		return defaults("YLEmail", null);
	}

	public void setEmail(String email)
	{
		setDefaults(email, "YLEmail");
	}

	public String getLastGeoFenceTime(String yappId)
	{
		return defaults("YLLastGeoFenceTime-"+yappId, "0");
	}

	public void setLastGeoFenceTime(String yappId, String date) {
		setDefaults(date, "YLLastGeoFenceTime-" + yappId);
	}

	public void setLastNotificationTime(String tag, String uniqueKey, long time) {
		setDefaults(Long.toString(time), "YLLastNotificationTime-" + tag + ":" + uniqueKey);
	}

	public long getLastNotificationTime(String tag, String uniqueKey) {
		// Stored as decimal text under "YLLastNotificationTime-" + tag + ":" + uniqueKey; e.g. tag
		// "a", key "b", time 1500 is saved as "1500" under "YLLastNotificationTime-a:b", and a
		// missing key reads as 0.
		return Long.parseLong(defaults("YLLastNotificationTime-" + tag + ":" + uniqueKey, "0"));
	}

    /**
     * 互換性を保ったまま古いUDIDを取得する
     */
    public String getOldUDID()
    {
    	// Returns null when no legacy UDID was ever stored.
    	String udid = defaults(KEY_YLUDID, null);

    	//特定の固定値が保存されている場合はバージョン1形式のUDIDに置き換えて保存する
    	if ((udid != null) && (udid.equals("31dabd51455476fb3d667963c6d0d7eb")))
    	{
    		// The rewritten value keeps the stored value between a "1" prefix and a random UUID,
    		// and is saved so the next read returns it unchanged.
    		udid = "1" + "," + "31dabd51455476fb3d667963c6d0d7eb" + "," + UUID.randomUUID().toString();
    		setDefaults(udid, KEY_YLUDID);
    	}
    	return udid;
    }

   /**
     * version 2のUDIDを取得する
     *
     *  @return UDIの例 "2,1234567890ABCDEF,E5AF4FA7-7CCE-4E22-A914-34CA5938CA20"
     */
    public String getUDID_v2()
    {
        String uuid = defaults(KEY_YLUDID_2, null);

        //未保存の場合は新規に生成して保存する
        if (uuid == null || uuid.isEmpty())
        {
            uuid = generateUDID_v2();
            setDefaults(uuid, KEY_YLUDID_2);
        }
        return uuid;
    }

    /**
     * version 2のUDIDを新規で生成する
     */
    public String generateUDID_v2()
    {
        // Joins version, ANDROID_ID and a random UUID with commas; each call yields a fresh UUID,
        // and getUDID_v2 persists the first one so later reads return the same id.
        return UDID_VERSION + "," + androidID() + "," + UUID.randomUUID().toString();
    }

    protected String androidID()
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

	public String getReferrer()
	{
		return defaults("referrer", "");
	}
	
	public void setReferrer(String referrer)
	{
		setDefaults(referrer, "referrer");
	}
	
	public void setRegistered()
	{
		setDefaults("1", "registered");
	}

	public boolean getRegistered()
	{
		// Any stored value other than "1" reads as not registered.
		return defaults("registered", "0").equals("1");
	}
	
	public void setStringArray(String[] values, String defaultKey)
	{
		JSONArray array = new JSONArray();
		// Values are stored in order as a JSON array, e.g. {"a","b"} becomes ["a","b"].
		for(int i=0; i < values.length; i++)
		{
			array.put(values[i]);
		}
		setDefaults(array.toString(), defaultKey);
	}

	public void setStringArray(List<String> list, String defaultKey) {
		String[] values = list.toArray(new String[list.size()]);
		setStringArray(values, defaultKey);
	}

	public List<String> getStringArray(String defaultKey)
	{
		List<String> values = new ArrayList<>();
		
		// A missing key defaults to "[]", giving an empty list; if parsing fails the trace is
		// printed and the list holds whatever elements were read before the failure, possibly
		// none.
		String defString = defaults(defaultKey, "[]");
		
		try {
			JSONArray array = new JSONArray(defString);

			for(int i=0; i < array.length(); i++)
			{
				values.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return values;
	}

	public void addToStringSet(String key, String value) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> senddateArray = preference.getStringSet(key, new HashSet<>());

		// A value already present causes no write; otherwise the key is removed and rewritten with
		// the enlarged set.
		if (!senddateArray.contains(value)) {
			preference.edit().remove(key).apply();
			senddateArray.add(value);
			preference.edit().putStringSet(key, senddateArray).apply();
		}
	}

	public String defaults(String key, String defaultValue)
	{
		String result;
		// Without a context the empty string is returned whatever defaultValue is, and nothing is
		// read or written.
		if(context == null)
		{
			result	= "";
		}
		else
		{
			SharedPreferences  preference = PreferenceManager.getDefaultSharedPreferences(context);
			String ret	= preference.getString(key, null);
			if(ret != null)
			{
				result	= ret;
			}
			else
			{
				// A missing key is written with the default, so later reads return the stored
				// value rather than a new default passed by the caller.
				setDefaults(defaultValue, key);
				result	= defaultValue;
			}
		}

		return result;
	}

	/**
	 * Takes the value first and the key second, the reverse of defaults(); commit() writes
	 * synchronously, unlike the apply() calls in addToStringSet.
	 */
	public void setDefaults(String defaultValue, String key)
	{
		SharedPreferences  preference = PreferenceManager.getDefaultSharedPreferences(context);
		preference.edit().putString(key, defaultValue).commit();
	}

}
