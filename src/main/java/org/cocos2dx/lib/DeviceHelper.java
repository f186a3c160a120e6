/*
 * Collects device, locale and app facts for analytics, returning each as a string. init stores the
 * activity that the context-dependent methods read. getModel, getPackageName and getCountry fall
 * back to empty strings when the context or a value is missing, whereas getUnicalId and
 * getAnalyticsParams need init to have run first.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

//------------------------------------------------------------------------------
public class DeviceHelper
{
	//----------------------------------------------------------------------------
	public static void init (Activity context)
	{
		m_context = context;
	}
	//----------------------------------------------------------------------------
	public static String getModel ()
	{
		String ret = Build.MODEL;
		if (ret == null)
			ret = "";
		return ret;
	}
	//----------------------------------------------------------------------------
	public static String getPackageName ()
	{
		String ret;
		if (m_context != null)
			ret = m_context.getPackageName ();
		else
			ret = "";
		if (ret == null)
			ret = "";
		return ret;
	}
	//----------------------------------------------------------------------------
	public static String getCountry ()
	{
		String ret;
		if (m_context != null)
			ret = m_context.getResources ().getConfiguration ().locale.getCountry ();
		else
			ret = "";
		// The locale's country is replaced by the SIM's country whenever the SIM reports a
		// two-letter ISO code.
		TelephonyManager tel = (m_context != null) ? (TelephonyManager)m_context.getSystemService (Context.TELEPHONY_SERVICE) : null;
		if (tel != null)
		{
			String iso = tel.getSimCountryIso ();
			if (iso != null && iso.length () == 2)
				ret = iso;
		}
		if (ret == null)
			ret = "";
		return ret;
	}
	//----------------------------------------------------------------------------
	public static String getUnicalId ()
	{
		String ai = Settings.Secure.getString (m_context.getContentResolver (), Settings.Secure.ANDROID_ID); 
		// Example: package "com.x" and Android ID "abc" give "com.x.abc".
		return getPackageName () + "." + ai;
	}
    //----------------------------------------------------------------------------
    public static String getAnalyticsParams ()
    {
        // Used when no attribution data is known, so the string starts with four empty fields,
        // that is, four commas.
        return getAnalyticsParams("","","","");
    }
	//----------------------------------------------------------------------------
	public static String getAnalyticsParams (String AAID, String af_siteid, String pid, String c)
	{
		ConnectivityManager connManager = (ConnectivityManager)m_context.getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo (ConnectivityManager.TYPE_WIFI);
		
		String manufacture = Build.MANUFACTURER;
		String model = Build.MODEL;
		
		// Only a connected Wi-Fi network counts as "true"; missing Wi-Fi info gives "false".
		String wifi = (mWifi != null && mWifi.isConnected () == true) ? "true" : "false";
		String osInfo = "Android";
		// Example: manufacturer "Acme" with model "Acme X1" gives "Acme X1", while model "X1"
		// gives "Acme_X1".
		String deviceInfo = model.startsWith (manufacture) ? model : (manufacture + "_" + model);
		// The API level, as a string.
		String osVersion = Build.VERSION.SDK;
		String language = Locale.getDefault ().getLanguage ();
		String ver = Cocos2dxHelper.getVersion ();
		
		// Ten fields are joined as given, with no quoting, in a fixed order the receiver must
		// match: four attribution fields, then wifi, OS, device, API level, language and app
		// version.
		String s; 
		s  = AAID + ",";
		s += af_siteid + ",";
		s += pid + ",";
		s += c + ",";
		s += wifi + ",";
		s += osInfo + ",";
		s += deviceInfo + ",";
		s += osVersion + ",";
		s += language + ",";
        s += ver;
		return s;
	}
	//----------------------------------------------------------------------------
	private static Activity m_context;
}
//------------------------------------------------------------------------------
