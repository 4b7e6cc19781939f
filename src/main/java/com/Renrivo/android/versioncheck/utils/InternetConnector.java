/*
 * Posts form-encoded name/value pairs to a URL and wraps either the HTTP response or an error code
 * and message in a ReturnObject, and separately checks the device's active network. Each error
 * code is a group code plus a small site number, so callers can tell the failures apart or group
 * them via getBaseCode().
 */
package com.renrivo.android.versioncheck.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renrivo.android.versioncheck.models.ReturnCodes;
import com.renrivo.android.versioncheck.models.ReturnObject;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

/**
 * Connect to a Server via the HTTP protocol and send
 * POST data!
 */
public class InternetConnector
{
	private static final String called_url_is_empty = "Passed URL was empty";
	private static final String called_name_value_is_null = "Passed Name/Value-Pair list was empty";

	/**
	 * A null strUrl throws NullPointerException at the length check; only an empty URL gets an
	 * error result (104005).
	 */
	public ReturnObject<HttpResponse> postData(Context context, String strUrl, List<NameValuePair> nameValuePairs)
	{
		// check
		if(strUrl.length() > 0)
		{
			if(nameValuePairs != null)
			{
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(strUrl);
				HttpResponse response;
				try
				{
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					response = httpclient.execute(httppost);
				}
				catch(ClientProtocolException ex)
				{
					// ClientProtocolException is a subclass of IOException, so it must be caught
					// first; this failure yields 125001.
					return new ReturnObject<HttpResponse>(ReturnCodes.NET_CLIENT_PROTOCOL_EX + 1, ex.getMessage(), null);
				}
				catch(IOException e)
				{
					return new ReturnObject<HttpResponse>(ReturnCodes.IO_EXCEPTION + 7, e.getMessage(), null);
				}
				// Any HTTP status, including 404, is returned with ok true.
				return new ReturnObject<HttpResponse>(response);
			}
			else
			{
				return new ReturnObject<HttpResponse>(ReturnCodes.NULL_VALUE + 6, called_name_value_is_null, null);
			}
			
		}
		else
		{
			return new ReturnObject<HttpResponse>(ReturnCodes.NULL_VALUE + 5, called_url_is_empty, null);
		}
	}

	public static boolean isOnline(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if(netInfo != null)
		{
			// A network that is still connecting counts as online.
			return netInfo.isConnectedOrConnecting();
		}
		return false;
	}
}
