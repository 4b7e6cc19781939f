/*
 * Runs a server version check off the UI thread and shows its verdict in the given activity.
 * checkVersion builds a list of device and app parameters, posts them through InternetConnector to
 * a URL read from default shared preferences, and requires the reply to carry a Response-Type
 * header equal to Versioncheck. The body is scanned for RESULT=OK, RESULT=STOP or RESULT=WARNING
 * markers and turned into a ReturnModel, which onPostExecute hands to handleResult. Only WARNING
 * and STOP show a dialog; clicking the STOP dialog finishes the activity, and nothing is shown
 * when the activity is null.
 */
package com.renrivo.android.versioncheck;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.Renrivo.android.deviceidentifier.DeviceIdentifier;
import com.renrivo.android.versioncheck.models.ReturnObject;
import com.renrivo.android.versioncheck.utils.AppUtils;
import com.renrivo.android.versioncheck.utils.DialogManager;
import com.renrivo.android.versioncheck.utils.InternetConnector;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Versioncheck {

	/**
	 * Messages placed in ERROR results to name the step that failed;
	 * unknown_fullversionchecker_answer gets the raw server reply appended to it.
	 */
	private final static String no_version_check 					= "Response did not hold \"Versioncheck\"!";
	private final static String result_ok_but_no_text				= "RESULT=OK but no text!";
	private final static String result_ok_but_no_timestamp		= "RESULT=OK but no timestamp!";
	private final static String result_ok_but_no_timestampfield	= "RESULT=OK but no timestamp field!";
	private final static String result_stop_but_no_text				= "RESULT=STOP no text!";
	private final static String result_stop_but_no_textfield		= "RESULT=STOP but no text field!";
	private final static String result_warning_but_no_text			= "RESULT=WARNING but no text!";
	private final static String result_warning_but_no_textfield	= "RESULT=WARNING but no text field!";
	private final static String postdata_failed						= "postData failed";
	private final static String response_get_first_header_failed 	= "theResponse.getFirstHeader failed";
	private final static String unknown_fullversionchecker_answer 	= "Unknown FullVersionChecker response: ";
	private final static String ioexception							= "IOException";

	/**
	 * Activity used for the dialogs and finished on STOP; when null, handleResult returns without
	 * showing anything.
	 */
	private Activity m_activity = null;

	public Versioncheck(Activity _activity) {
		m_activity = _activity;
	}

	/**
	 * OK, WARNING and STOP come from the server's RESULT= marker, ERROR from a failed request or
	 * malformed reply, and UNKNOWN only from the offline check.
	 */
	public enum eVersionCheckStati {
		OK, WARNING, STOP, ERROR, UNKNOWN
	}

	/**
	 * Starts the check asynchronously and returns at once; the context supplies connectivity,
	 * device id, locale, preferences and the post, while the result reaches the activity given to
	 * the constructor. A non-empty _registrationID changes both the parameters and the target URL.
	 */
	public void checkVersion(final Context _context, final String _appname, final String _siteID, final boolean _isRelease, final String _registrationID, final HashMap<String,String> _otherValues) {

		new AsyncTask<String, Void, ReturnModel>() {
			@Override
			protected ReturnModel doInBackground(String... _params) {
				List<NameValuePair> anUrlParams = new ArrayList<>();
				String serverResponse = "";

				// No internet.
				if (!InternetConnector.isOnline(_context))	{
						// UNKNOWN carries an empty message, and handleResult shows nothing for it.
						return new ReturnModel(eVersionCheckStati.UNKNOWN,"");
				}

				//======================================
				String deviceId = DeviceIdentifier.getDeviceIdentifier(_context);
				// Fallback id sent when DeviceIdentifier yields null.
				if (deviceId == null)
					deviceId = "not_from_market";

				// lang stays empty when the device's Configuration has no locale; the same value is
				// sent as both "lang" and "language".
				Configuration configuration = _context.getResources().getConfiguration();
				String lang = "";
				if (configuration.locale != null)
					lang = configuration.locale.toString();

				// Parameters go into a list of name-value pairs, so a key repeated in _otherValues
				// is sent twice rather than replacing the fixed entry.
				anUrlParams.add(new BasicNameValuePair("appname", _appname));
				// Version code of the running app, sent as decimal text.
				anUrlParams.add(new BasicNameValuePair("vintern", String.valueOf(AppUtils.getVersionCode(_context))));
				anUrlParams.add(new BasicNameValuePair("id", deviceId));
				anUrlParams.add(new BasicNameValuePair("lang", lang));
				anUrlParams.add(new BasicNameValuePair("language", lang));
				anUrlParams.add(new BasicNameValuePair("sysver", Build.VERSION.RELEASE));
				anUrlParams.add(new BasicNameValuePair("sysname", "Android"));
				anUrlParams.add(new BasicNameValuePair("siteid", _siteID));
				anUrlParams.add(new BasicNameValuePair("model", Build.MODEL));
				anUrlParams.add(new BasicNameValuePair("device", "unknown"));

				// A registration ID adds these two parameters and later selects PUSH_UPDATE_URL
				// instead of VERSIONCHECK_URL; null or empty skips both.
				if (!TextUtils.isEmpty(_registrationID))	{
					anUrlParams.add(new BasicNameValuePair("registrationID", _registrationID));
					anUrlParams.add(new BasicNameValuePair("register", "1"));
				}

				// Caller values are appended after the fixed parameters in the map's iteration
				// order, which HashMap does not define.
				if (_otherValues != null && _otherValues.size() > 0) {
					for (Map.Entry<String, String> entry : _otherValues.entrySet()) {
						anUrlParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
				}

				if (_isRelease)	{
					anUrlParams.add(new BasicNameValuePair("appenv", "distribution"));
				}	else	{
					anUrlParams.add(new BasicNameValuePair("appenv", "debug"));
				}

				//======================================
				String serverurl = "";
				// Each URL can be overridden through default shared preferences under its key; the
				// built-in default is used when the key is absent.
				if (TextUtils.isEmpty(_registrationID))	{
					serverurl = PreferenceManager.getDefaultSharedPreferences(_context).getString("VERSIONCHECK_URL", "https://versioncheck.example/iphonerep/versioncheck/versioncheck.aspx");
				}	else	{
					serverurl = PreferenceManager.getDefaultSharedPreferences(_context).getString("PUSH_UPDATE_URL", "https://push.example/iphonerep/versioncheck/AndroidPushUpdate.aspx");
				}

				// ok false covers any failure postData reports; only when ok is true is the object
				// treated as an HttpResponse.
				ReturnObject returnObject = new InternetConnector().postData(_context, serverurl, anUrlParams);
				if (!returnObject.ok) {
						return new ReturnModel(eVersionCheckStati.ERROR,postdata_failed);
				}
				else	{
					HttpResponse theResponse = (HttpResponse)returnObject.getObject();
					// Only a Response-Type header exactly equal to Versioncheck (compareTo is
					// case-sensitive) lets the body be read; a missing header or any other value
					// is an ERROR.
					Header theHeader = theResponse.getFirstHeader("Response-Type");
					if (theHeader == null)	{
						return new ReturnModel(eVersionCheckStati.ERROR,response_get_first_header_failed);
					}	else	{
						String theResponseTypeField = theHeader.getValue();
						if(theResponseTypeField.compareTo("Versioncheck") != 0)	{
							return new ReturnModel(eVersionCheckStati.ERROR,no_version_check);
						}	else	{
							HttpEntity theEntity = theResponse.getEntity();

							InputStreamReader theResponseReader = null;
							try	{
								// A failure to open the entity stream is reported with the same
								// no_version_check message as a wrong header.
								theResponseReader = new InputStreamReader(theEntity.getContent());
							}	catch (Exception ex)	{
								return new ReturnModel(eVersionCheckStati.ERROR,no_version_check);
							}

							// The body is read in chunks of up to 2000 chars, decoded with the
							// platform default charset, and appended until read no longer returns
							// a positive count.
							char ch[] = new char[2000];
							try	{
								int len = 0;
								while ((len = theResponseReader.read(ch)) > 0)	{
									serverResponse += String.copyValueOf(ch, 0, len);
									ch = new char[2000];
								}
							}	catch (IOException ex)	{
								return new ReturnModel(eVersionCheckStati.ERROR,ioexception);
							}
						}
					}
				}

				String lVerInfoTextString;
				// Markers are tested in the order OK, STOP, WARNING and may appear anywhere in the
				// body, so a body holding several is classed by the first in that order. RESULT=OK
				// without INTROTEXT= is a plain OK.
				if (serverResponse.contains("RESULT=OK"))	{
					if (	(serverResponse.length() > 0) &&
							(serverResponse.contains("INTROTEXT="))
							)	{

							// An intro text is accepted only together with INTROTEXTTS=; the
							// timestamp must be non-empty but is not returned.
							if (	(serverResponse.length() > 0) &&
									(serverResponse.contains("INTROTEXTTS="))
									)	{

									// 10 is the length of "INTROTEXT=", and the text runs up to
									// "#END". For "RESULT=OK INTROTEXT=Hi#END INTROTEXTTS=5" this
									// gives "Hi". Without "#END" the text has no end.
									if (!serverResponse.contains("#END"))	{
											return new ReturnModel(eVersionCheckStati.ERROR,result_ok_but_no_text);
									}
									String text = serverResponse.substring(serverResponse.indexOf("INTROTEXT=")+10, serverResponse.indexOf("#END"));

									lVerInfoTextString = ReplaceHTMLCharacters(text);

									// The timestamp runs from just after INTROTEXTTS= (12 chars)
									// to the end of the body and is trimmed, so "INTROTEXTTS= 5 "
									// gives "5".
									String ts = serverResponse.substring(serverResponse.indexOf("INTROTEXTTS=")+12, serverResponse.length());
									ts = ts.trim();

									String lVerInfoTS = ReplaceHTMLCharacters(ts);
									// "INTROTEXT=#END" yields an empty text and lands here as an
									// ERROR.
									if (lVerInfoTextString.length() == 0)	{
											return new ReturnModel(eVersionCheckStati.ERROR,result_ok_but_no_text);
									}	else	if (lVerInfoTS.length() == 0)	{
											return new ReturnModel(eVersionCheckStati.ERROR,result_ok_but_no_timestamp);
									}	else	{
										try	{
											return new ReturnModel(eVersionCheckStati.OK,lVerInfoTextString);
										}	catch (NumberFormatException ex)	{
											return new ReturnModel(eVersionCheckStati.ERROR,result_ok_but_no_timestamp);
										}
									}
							}	else	{
									return new ReturnModel(eVersionCheckStati.ERROR,result_ok_but_no_timestampfield);
							}
					} else	{
						// OK with a null message; handleResult ignores OK, so no text is needed.
						return new ReturnModel(eVersionCheckStati.OK,null);
					}
				}	else	if (serverResponse.contains("RESULT=STOP"))	{
						String lInfoText;
						if (	(serverResponse.length() > 0) &&
								(serverResponse.contains("TEXT="))
								)	{
								// Everything after the first TEXT= up to the end of the body
								// becomes the message, untrimmed: "RESULT=STOP TEXT=Please update"
								// gives "Please update".
								String text = serverResponse.substring(serverResponse.indexOf("TEXT=")+5);
								lInfoText = ReplaceHTMLCharacters(text);

								if (lInfoText.length() == 0)	{
										return new ReturnModel(eVersionCheckStati.ERROR,result_stop_but_no_text);
								}	else	{
										return new ReturnModel(eVersionCheckStati.STOP,lInfoText);
								}
						}	else	{
								return new ReturnModel(eVersionCheckStati.ERROR,result_stop_but_no_textfield);
						}
				}	else	if (serverResponse.contains("RESULT=WARNING"))	{
						String lInfoText;
						if (	(serverResponse.length() > 0) &&
								(serverResponse.contains("TEXT="))
								)	{

								// Same extraction as the STOP branch; only the status and the
								// error messages differ.
								String text = serverResponse.substring(serverResponse.indexOf("TEXT=")+5);
								lInfoText = ReplaceHTMLCharacters(text);

								if (lInfoText.length() == 0)	{
										return new ReturnModel(eVersionCheckStati.ERROR,result_warning_but_no_text);
								}	else	{
										return new ReturnModel(eVersionCheckStati.WARNING,lInfoText);
								}
						}	else	{
								return new ReturnModel(eVersionCheckStati.ERROR,result_warning_but_no_textfield);
						}
				}	else	{
						// Any other body, including an empty one, is an ERROR carrying the whole
						// reply text.
						return new ReturnModel(eVersionCheckStati.ERROR,unknown_fullversionchecker_answer + serverResponse);
				}
			}

			@Override
			protected void onPostExecute(ReturnModel result) {
				// onPostExecute runs on the main thread after doInBackground; every path there
				// returns a non-null ReturnModel.
				handleResult(result);
			}

		}.execute("");
	}

	/**
	 * Applies seven replaceAll calls in turn; the patterns hold no regex metacharacters, so each
	 * matches its entity literally and every occurrence becomes the same single character. Text
	 * without these entities comes back unchanged.
	 */
	private String ReplaceHTMLCharacters(String anInfoText) {
		String lClearText = anInfoText;

		lClearText = lClearText.replaceAll("&auml;", "\ufffd"	);
		lClearText = lClearText.replaceAll("&Auml;", "\ufffd");
		lClearText = lClearText.replaceAll("&ouml;", "\ufffd");
		lClearText = lClearText.replaceAll("&Ouml;", "\ufffd");
		lClearText = lClearText.replaceAll("&uuml;", "\ufffd");
		lClearText = lClearText.replaceAll("&Uuml;", "\ufffd");
		lClearText = lClearText.replaceAll("&zslig;", "\ufffd");

		return lClearText;
	}

	/**
	 * Dispatches on status: WARNING shows an OK dialog with no click listener, STOP shows one
	 * whose click finishes the activity, and ERROR, OK and UNKNOWN show nothing. Each dialog is
	 * posted through runOnUiThread.
	 */
	private void handleResult(final ReturnModel _status)    {
		if (m_activity == null)
			return;
		else	if (_status.getStatus() == eVersionCheckStati.WARNING)	{
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogManager.showOkDialog(m_activity,_status.getMessage(),null, true);
				}
			});
		}	else	if (_status.getStatus() == eVersionCheckStati.STOP)	{
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Passes false where the WARNING dialog passes true, together with the
					// listener that finishes the activity once the user clicks.
					DialogManager.showOkDialog(m_activity, _status.getMessage(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_activity.finish();
						}
					},false);
				}
			});
		}	else	if (_status.getStatus() == eVersionCheckStati.ERROR)	{
		}	else	if (_status.getStatus() == eVersionCheckStati.OK)	{
			//ignore that
		}
	}

	/**
	 * Status and message pair built by doInBackground; the message is empty for UNKNOWN, null for
	 * a text-less OK, and otherwise the server text or an error constant.
	 */
	protected class ReturnModel     {
		private eVersionCheckStati m_status;
		private String m_message;

		public ReturnModel(eVersionCheckStati status, String message)   {
			m_status = status;
			m_message = message;
		}

		public eVersionCheckStati getStatus()   {
			return m_status;
		}

		public String getMessage()  {
			return m_message;
		}
	}
}
