/*
 * Wraps AppsFlyer for the native game. init registers a conversion listener whose install
 * callbacks pick four attribution fields, join them with device data through
 * DeviceHelper.getAnalyticsParams and pass the result to native code; on failure, four empty
 * fields are sent instead. Tracking only starts in setCustomerUserId, which, on the UI thread,
 * sets the user id, starts AppsFlyer with the stored key and sets m_installed; until then
 * trackEvent does nothing. init must run before the other methods, since they use the stored
 * activity and key.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//------------------------------------------------------------------------------
public class AppsFlyerAdapter
{
    private static native void appsFlyerSetSessionParams (String params);
    //----------------------------------------------------------------------------
    private static boolean m_installed = false;
    /**
     * Set by init and used for the UI thread, the application context and the Application object.
     */
    private static Activity m_activity; 
    /**
     * Dev key stored by init and later passed to startTracking.
     */
    private static String m_key; 
	//----------------------------------------------------------------------------
	public static void init (Activity context, String key)
	{
		m_activity = context;
        m_key = key;
        AppsFlyerLib.getInstance ().registerConversionListener (m_activity, new AppsFlyerConversionListener ()
        {
            @Override
            public void onInstallConversionDataLoaded (Map<String, String> conversionData)
	        {
                // Attributes missing from the conversion data stay as empty strings.
                String AAID = "";
                String af_siteid = "";
                String pid = "";
                String c = "";
                // Every attribute is logged, but only four named ones are kept.
                for (String attrName : conversionData.keySet ())
                {
                    Log.d ("AppsFlyerAdapter", "attribute: " + attrName + " = " + conversionData.get (attrName));
                    if (attrName.equals ("advertising_id"))
                        AAID = conversionData.get (attrName);
                    if (attrName.equals ("af_siteid"))
                        af_siteid = conversionData.get (attrName);
                    if (attrName.equals ("pid"))
                        pid = conversionData.get (attrName);
                    if (attrName.equals ("c"))
                        c = conversionData.get (attrName);
                }
    			AppsFlyerAdapter.sendSessionParamsToClient (AAID, af_siteid, pid, c);
            }

            @Override
            public void onInstallConversionFailure (String errorMessage)
	        {
                Log.d ("AppsFlyerAdapter", errorMessage + " onConversionFailure");
    			// A failure still reports to native code, with empty attribution fields, so the
    			// session parameters get set either way.
    			AppsFlyerAdapter.sendSessionParamsToClient ("", "", "", "");
            }

            // Open attribution and its failure are ignored.
            @Override
            public void onAppOpenAttribution (Map<String, String> conversionData)
            {
            }

            @Override
            public void onAttributionFailure (String errorMessage)
            {
            }
        });
        AppsFlyerLib.getInstance ().sendDeepLinkData (m_activity);
    }
	//----------------------------------------------------------------------------
    public static void trackEvent (final String event, final String params) 
    {    
		// Events sent before tracking has started are dropped, not queued.
		if (!m_installed)
            return;
        try
        {
            Map<String, Object> data = new HashMap<String, Object> ();
            // params must be a JSON object, and each value is read with getString, so {"level":3}
            // becomes the entry level = "3"; null or empty params send the event with no data.
            if (params != null && params.length () > 0)
            {
                JSONObject job = new JSONObject (params);
                Iterator<String> iter = job.keys ();
                while (iter.hasNext ())
                {
                    String k = iter.next ();
                    data.put (k, job.getString (k));
                }
            }
            AppsFlyerLib.getInstance ().trackEvent (m_activity.getApplicationContext (), event, data);
        }
        catch (JSONException e) 
        {
            // Malformed JSON skips the event entirely, and the stack trace is the only report.
            e.printStackTrace ();
        }
    }

    //----------------------------------------------------------------------------
	public static void setCustomerUserId (final String id)
	{
		// The outer check avoids posting work once tracking has started; the inner check, on the
		// UI thread, stops a second queued call from starting it again, so only the first id takes
		// effect.
		if (!m_installed)
		{
            m_activity.runOnUiThread (new Runnable ()
			{
                @Override
                public void run ()
				{
                    if (!m_installed)
                    {
                        AppsFlyerLib.getInstance ().setCustomerUserId (id); 
                        AppsFlyerLib.getInstance ().startTracking (m_activity.getApplication (), m_key);
                        m_installed = true;    
                    }
                }
            });
		}
	}
	//----------------------------------------------------------------------------
	public static void sendSessionParamsToClient (final String AAID, final String af_siteid, final String pid, final String c)
	{
		// Example: AAID "a", site "s", pid "p" and c "x" give "a,s,p,x," followed by the device
		// fields.
		final String params = DeviceHelper.getAnalyticsParams (AAID, af_siteid, pid, c);
		appsFlyerSetSessionParams (params);
	}
}
//------------------------------------------------------------------------------
