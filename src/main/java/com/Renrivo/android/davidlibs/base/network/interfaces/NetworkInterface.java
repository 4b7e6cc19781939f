/*
 * Posts JSON to the server URL with /David-Server-Api appended, through one OkHttp client kept
 * between calls, and parses the replies into response models with Gson. The typed sendRequest
 * overloads funnel into one private method. It checks connectivity, picks a plain or multipart
 * POST and decompresses gzip bodies. It turns a missing network or a TLS failure into a response
 * carrying an error code, and any other failure into null. The saved client, usedSavedLocalClient
 * and m_isUntrustedCertificate are shared state that every call reads and may replace.
 * setServerURL must precede any request, since a null URL makes URL construction fail and the call
 * return null.
 */
package com.renrivo.android.davidlibs.base.network.interfaces;

import android.content.Context;

import com.google.gson.Gson;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponseCode;
import com.renrivo.android.davidlibs.base.network.models.response.ServerInfoResponse;
import com.renrivo.android.davidlibs.base.network.models.response.ServerLoginChallengeResponse;
import com.renrivo.android.davidlibs.base.network.models.response.ServerLoginResponse;
import com.renrivo.android.davidlibs.base.network.ssl.CustomSSLSocketFactory;
import com.renrivo.android.davidlibs.base.network.utils.NetworkUtils;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class NetworkInterface {

	private static final String TAG = "DavidApi";
	// static DavidApi connection data
	private static final String API_FUNCTION = "/David-Server-Api";

	/**
	 * Milliseconds (two minutes), applied alike to connect, read and write timeouts.
	 */
	public static final int STANDARD_TIMEOUT = 120000;

	private String m_serverURL = null;

	private Context m_context = null;
	private Gson m_gson = new Gson();

	/**
	 * Client reused across calls. It is replaced whenever trustAllCertificates runs, when the
	 * trusted path finds usedSavedLocalClient false, and after clearSavedHTTPClient.
	 */
	private OkHttpClient m_okHttpClient;

	/**
	 * True while m_okHttpClient was built by the trusted path. It becomes false after an
	 * untrusted-mode build or a TLS failure, which makes the next trusted-mode call build a new
	 * client.
	 */
	private boolean usedSavedLocalClient = false;

	/**
	 * When set, requests use the client built by trustAllCertificates instead of a default client.
	 */
	private boolean m_isUntrustedCertificate;

	private IAPIVersionFailed m_apiVersionFailedCallback;

	public NetworkInterface(Context context, IAPIVersionFailed iApiVersionFailed) {
		m_context = context;
		m_apiVersionFailedCallback = iApiVersionFailed;
	}

	public void setServerURL(String serverURL) {
		m_serverURL = serverURL;
	}

	public void setIsUntrustedCertificate(boolean isUntrustedCertificate) {
		m_isUntrustedCertificate = isUntrustedCertificate;
	}

	public Context getContext() {
		return m_context;
	}

	protected IAPIVersionFailed getApiFailedCallback() {
		return m_apiVersionFailedCallback;
	}

	/**
	 * The next request builds a new client.
	 */
	protected void clearSavedHTTPClient() {
		m_okHttpClient = null;
	}

	protected <T extends BaseResponse> T sendRequest(Object postContent, Class<T> responseClass) {
		return sendRequest(postContent, responseClass, null);
	}

	protected <T extends BaseResponse> T sendRequest(Object postContent, Class<T> responseClass, int timeout) {
		return sendRequest(postContent, responseClass, null, timeout);
	}

	/**
	 * A non-empty files list switches the request to multipart; the other overloads default to no
	 * files and STANDARD_TIMEOUT.
	 */
	protected <T extends BaseResponse> T sendRequest(Object postContent, Class<T> responseClass, ArrayList<String> files) {
		return sendRequest(postContent, responseClass, files, STANDARD_TIMEOUT);
	}

	/**
	 * Returns one of four results: a parsed instance of responseClass; an instance with only
	 * NO_INTERNET_AVAILABLE set when offline; one with CERTIFICATE_UNTRUSTED on
	 * SSLPeerUnverifiedException or SSLHandshakeException; or null on any other failure.
	 * responseClass needs an accessible no-argument constructor for the error cases; otherwise
	 * those also yield null.
	 */
	private <T extends BaseResponse> T sendRequest(Object postContent, Class<T> responseClass,
			ArrayList<String> files, int timeout) {
		try {
			if (!NetworkUtils.isNetworkAvailable(m_context)) {
				T response = responseClass.newInstance();
				response.setError(BaseResponseCode.NO_INTERNET_AVAILABLE);
				return response;
			}
			Response response = null;

			// Both login steps are recognised by class name, so the transport keeps their
			// connection open and may reuse a saved untrusted-mode client.
			boolean isLogin = responseClass.getName()
					.equalsIgnoreCase(ServerLoginChallengeResponse.class.getName())
					|| responseClass.getName().equalsIgnoreCase(ServerLoginResponse.class.getName());

			boolean trustEveryone = responseClass.getName()
					.equalsIgnoreCase(ServerInfoResponse.class.getName());

			if (files != null && files.size() > 0) {
				response = sendMultiRequest(postContent, isLogin, timeout, files);
			} else {
				response = sendRequest(postContent, isLogin, trustEveryone, timeout);
			}
			// The transport methods return null when they swallow an error such as a malformed URL
			// or an I/O failure.
			if (response == null) {
				return null;
			}
			ResponseBody responseBody = response.body();
			Objects.requireNonNull(responseBody);
			InputStream in = responseBody.byteStream();

			// OkHttp removes this header when it has already decompressed a body, so only a body
			// still encoded is wrapped here. Other encodings, such as deflate, are read as is.
			String contentEncoding = response.header("Content-Encoding");

			if (contentEncoding != null && contentEncoding.equals("gzip")) {
				in = new GZIPInputStream(in);
			}

			// Line breaks are dropped when lines are joined; JSON cannot hold raw line breaks
			// inside strings, so parsing is unaffected.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			try {
				StringBuilder jsonData = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					jsonData.append(line);
				}
				// Gson returns null for an empty body.
				return m_gson.fromJson(jsonData.toString(), responseClass);

			} catch (Exception e) {
				// A read or parse failure falls through to the final return null.
				e.printStackTrace();
			}
		} catch (SSLPeerUnverifiedException | SSLHandshakeException e) {
			// The transport methods rethrow TLS failures so they can surface here as
			// CERTIFICATE_UNTRUSTED.
			try {
				T response = responseClass.newInstance();
				response.setError(BaseResponseCode.CERTIFICATE_UNTRUSTED);
				return response;
			} catch (InstantiationException | IllegalAccessException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the unparsed Response, using STANDARD_TIMEOUT and the same client rules as the
	 * transport below. Since isLogin is false, Connection: close is sent. Unlike the typed path,
	 * it does not check connectivity first, and it returns null on non-TLS failures.
	 */
	protected Response sendRequest(Object postContent)
			throws SSLPeerUnverifiedException, SSLHandshakeException, NoSuchAlgorithmException {
		return sendRequest(postContent, false, true, STANDARD_TIMEOUT);
	}

	private OkHttpClient trustAllCertificates(OkHttpClient.Builder builder, int timeout)
			throws NoSuchAlgorithmException, KeyManagementException {
		final SSLContext sslContext = SSLContext.getInstance("TLS");
		final TrustManager[] trustManagers = new TrustManager[]{
				new X509TrustManager() {
					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						Log.d(TAG, "checkServerTrusted");
					}

					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						Log.d(TAG, "checkClientTrusted");
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				}
		};

		// Install the all-trusting trust manager
		sslContext.init(null, trustManagers, new SecureRandom());
		// Create an ssl socket factory with our all-trusting manager
		final CustomSSLSocketFactory sslSocketFactory = new CustomSSLSocketFactory(sslContext);

		// the passed builder is not used, a fresh one is configured here
		// the host name is still checked against the certificate
		final OkHttpClient.Builder newBuilder = new OkHttpClient.Builder()
				.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
		// Stores the new client in m_okHttpClient as well as returning it, and each call builds a
		// new client with this call's timeout.
		return m_okHttpClient = newBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
				.writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
	}

	/**
	 * Method used to send all request methods to the David API
	 */
	private Response sendRequest(Object postContent, boolean isLogin, boolean trustEveryone, int timeout)
			throws SSLPeerUnverifiedException, SSLHandshakeException, NoSuchAlgorithmException {
		// Serializes postContent with Gson, re-renders it through JSONObject and posts it. The raw
		// response comes back without its status code being checked, so error statuses are
		// returned like successes.
		try {
			new LogData();

			URL url = new URL(m_serverURL + API_FUNCTION);

			Request.Builder builder = new Request.Builder();

			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

			clientBuilder = clientBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
					.readTimeout(timeout, TimeUnit.MILLISECONDS)
					.writeTimeout(timeout, TimeUnit.MILLISECONDS);

			// send data to url and receive data from url
			JSONObject postObject = new JSONObject(m_gson.toJson(postContent));

			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody requestBody = RequestBody.create(postObject.toString(), JSON);

			// Login requests keep the connection open so the challenge and login steps may reuse
			// it; every other request asks the server to close it.
			if (!isLogin) {
				builder.addHeader("Connection", "close");
			}

			Request request = builder.url(url).header("Accent-Encoding", "gzip,deflate")
					.header("Content-Type", "application/json").post(requestBody).build();

			// Untrusted mode rebuilds the client for every non-login request, and for a login
			// request only when none is saved. Trusted mode reuses the saved client only if the
			// trusted path built it, so the first trusted call after an untrusted-mode call builds
			// a fresh one. A reused client keeps the timeouts it was built with, not this call's
			// timeout.
			if (m_isUntrustedCertificate) {
				if (!isLogin || m_okHttpClient == null)
					m_okHttpClient = trustAllCertificates(clientBuilder, timeout);
				usedSavedLocalClient = false;
			} else {
				if (m_okHttpClient == null || !usedSavedLocalClient) {
					clearSavedHTTPClient();
					m_okHttpClient = clientBuilder.build();
					usedSavedLocalClient = true;
				}
			}

			// Synchronous: it blocks until the reply arrives or the timeout expires, so it cannot
			// run on the Android main thread.
			return m_okHttpClient.newCall(request).execute();

		} catch (SSLPeerUnverifiedException | SSLHandshakeException e) {
			// Forces the next trusted-mode call to build a new client before the exception goes up
			// to become CERTIFICATE_UNTRUSTED.
			usedSavedLocalClient = false;
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			// Other failures, including a malformed URL from an unset server URL, end in null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the JSON as the first part and each listed file as a further part. Unlike the single
	 * request, untrusted mode rebuilds the client on every call.
	 */
	private Response sendMultiRequest(Object postContent, boolean isLogin, int timeoutDuration,
			ArrayList<String> files) throws Exception {

		final String boundary = "b" + System.currentTimeMillis();

		try {
			new LogData();

			URL url = new URL(m_serverURL + API_FUNCTION);

			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

			clientBuilder = clientBuilder.connectTimeout(timeoutDuration, TimeUnit.MILLISECONDS)
					.readTimeout(timeoutDuration, TimeUnit.MILLISECONDS)
					.writeTimeout(timeoutDuration, TimeUnit.MILLISECONDS);

			if (m_isUntrustedCertificate) {
				m_okHttpClient = trustAllCertificates(clientBuilder, timeoutDuration);
				usedSavedLocalClient = false;
			} else {
				if (m_okHttpClient == null || !usedSavedLocalClient) {
					m_okHttpClient = clientBuilder.build();
					usedSavedLocalClient = true;
				}
			}

			JSONObject postObject = new JSONObject(m_gson.toJson(postContent));

			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody requestBody = RequestBody.create(postObject.toString(), JSON);

			MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
					.addPart(Headers.of("Content-Disposition", "application/json"), requestBody);

			// A path that does not exist still gets a part; OkHttp opens the file only while
			// writing the body during execute, so that failure ends in null.
			for (String file : files) {
				File toAddFile = new File(file);

				String mime = getMimeTypeFromFile(toAddFile);
				multipartBuilder.addPart(Headers.of("Content-Disposition", "application/octet-stream"),
						RequestBody.create(mime != null ? MediaType.parse(mime) : null, toAddFile));
			}

			MultipartBody body = multipartBuilder.build();

			final Request multiRequest = new Request.Builder().url(url).tag(TAG).header("Content-Type",
					"multipart/mixed; boundary=" + boundary).header("Connection", "Keep-Alive").post(body).build();

			try {
				return m_okHttpClient.newCall(multiRequest).execute();

			} catch (SSLPeerUnverifiedException | SSLHandshakeException e) {
				e.printStackTrace();
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (SSLPeerUnverifiedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tries content sniffing on the file's leading bytes first, then the file-name extension. It
	 * returns null for a null file or when neither guess succeeds.
	 */
	private String getMimeTypeFromFile(File file) {
		if (file == null) {
			return null;
		}

		String result = null;
		// The stream is buffered because guessContentTypeFromStream needs mark/reset support and
		// returns null without it.
		try (InputStream stream = new BufferedInputStream(new FileInputStream(file))) {
			result = URLConnection.guessContentTypeFromStream(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result == null) {
			try {
				result = URLConnection.guessContentTypeFromName(file.getName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
