/*
 * Keeps a panel registration code and a guid in AppSettings, and posts them as a JSON request to
 * the panel API once both are present. init must run first, because every static method reads the
 * singleton's settings, which stay null until then. Each entry point stores its values and then
 * calls registerCachedGuid, which starts a background RegisterGuidTask. Only a successful response
 * clears the guid, so a guid is sent again on each later call or init until one succeeds.
 * isValidCode checks a code against two characters of a SHA-1 hex digest of its tail.
 */
package com.alvonia.feedback.panel;

import android.content.Context;
import android.os.AsyncTask;

import com.alvonia.feedback.AppSettings;
import com.alvonia.feedback.R;
import com.alvonia.insight.net.WebApiClient;
import com.alvonia.insight.net.WebApiResponse;
import com.alvonia.insight.utils.JsonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PanelRegistrationManager {

	private static final String TAG = PanelRegistrationManager.class.getSimpleName();
	
	private static final String PANEL_API_URL = "https://api.example/uget/v1/panel/register";

	private AppSettings mSettings;

	/**
	 * This holds the built-in address until init replaces it with a non-empty resource value.
	 */
	private String mPanelApiUrl = PANEL_API_URL;

	/**
	 * The instance is created eagerly, but mSettings stays null until init sets it.
	 */
	private static PanelRegistrationManager sInstance = new PanelRegistrationManager();

	public static void init(Context context)
	{	
		sInstance.mSettings = new AppSettings(context);

		// The resource panel_api_url, when not empty, points the registration at another panel API
		String panelApiUrl = context.getString(R.string.panel_api_url);
		if(panelApiUrl.length() > 0)
			sInstance.mPanelApiUrl = panelApiUrl;

		// Try to register the cached guid
		registerCachedGuid();

	}

	public static boolean isValidCode(String code)
	{

		boolean isValid = false;

		// A code of any length other than 10 is rejected.
		if(code.length() == 10)
		{

			// This one fixed code is accepted without the checksum test.
			if(code.equals("7770007770"))
			{
				isValid = true;
			}
			else
			{

				// For a code "ab12345678", "12345678" is hashed and the digest's hex characters at
				// positions 0 and 5 must equal "ab"; the hex is lowercase, so uppercase check
				// characters never match.
				String checkChars = code.substring(0, 2);
				String pass = code.substring(2);

				try {
					String sha1 = sha1(pass, new int[] { 0, 5 });
					isValid = sha1.equals(checkChars);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		}

		return isValid;
	}

	/**
	 * Returns the hex digest's characters at the given positions and skips any position past its
	 * end; an encoding failure returns "", which never equals two check characters.
	 */
	private static String sha1(String password, int[] positions) throws NoSuchAlgorithmException 
	{

		MessageDigest mDigest = MessageDigest.getInstance("SHA1");
		byte[] result;
		try {
			result = mDigest.digest(password.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < result.length; i++) {
			// Adding 0x100 and dropping the first digit always gives two hex digits per byte, so
			// byte 0x0a gives "10a", which becomes "0a".
			sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
		}

		String hash = sb.toString();

		StringBuffer sb2 = new StringBuffer();
		for(int position : positions)
		{
			if(position < hash.length())
				sb2.append(hash.charAt(position));
		}

		String hashShort = sb2.toString();

		return hashShort;
	}

	public static void registerCachedGuid()
	{

		PanelRegistrationRequest message = new PanelRegistrationRequest();
		message.guid = sInstance.mSettings.getPanelRegistrationManagerCachedGuid();
		message.code = sInstance.mSettings.getPanelRegistrationCode();

		boolean isValid = true;
		// Both values must be non-empty; otherwise nothing is sent and both stay stored for a
		// later attempt.
		isValid &= (message.guid.length() > 0);
		isValid &= (message.code.length() > 0);

		if(isValid)
		{
			RegisterGuidTask registerGuidTask = new RegisterGuidTask();
			// Each call starts a new task on the shared pool, so repeated calls can send the same
			// guid more than once at the same time.
			registerGuidTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
		}

	}

	public static void registerGuid(String guid)
	{
		// Store the guid
		sInstance.mSettings.setPanelRegistrationManagerCachedGuid(guid);

		// Try to register it now
		registerCachedGuid();
	}

	public static void startPanelRegistration(String code, String guid)
	{
		// Store the guid
		sInstance.mSettings.setPanelRegistrationManagerCachedGuid(guid);

		// Store the panel registration code
		sInstance.mSettings.setPanelRegistrationCode(code);

		// Try to register it now
		registerCachedGuid();
	}

	public static void setPanelRegistrationCode(String code)
	{

		// Store the panel registration code
		sInstance.mSettings.setPanelRegistrationCode(code);

		// Try to register the cached guid
		registerCachedGuid();
	}

	private static class RegisterGuidTask extends AsyncTask<PanelRegistrationRequest, Void, Boolean> {

		/**
		 * This is the guid this task sent, compared in onPostExecute against whatever is cached
		 * when the task finishes.
		 */
		private String mGuid;

		@Override
		protected Boolean doInBackground(PanelRegistrationRequest... params) {
			
			if(params == null || params.length == 0)
				return false;

			PanelRegistrationRequest panelRegistrationRequest = params[0];
			mGuid = panelRegistrationRequest.guid;

			try {
				WebApiResponse response = WebApiClient.sendJsonRequest(WebApiClient.RequestMethod.POST, 
						sInstance.mPanelApiUrl, panelRegistrationRequest);

				// Only a 200 response whose body parses counts, and its success field decides the
				// result; every other case returns false.
				if(response.responseCode == 200)
				{
					PanelRegistrationResponse panelRegistrationResponse = JsonUtils.fromJson(response.content, PanelRegistrationResponse.class);
					
					if(panelRegistrationResponse != null)
						return panelRegistrationResponse.success;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			
			// Only the guid this task registered is cleared, not one stored while it ran
			if(success && mGuid.equals(sInstance.mSettings.getPanelRegistrationManagerCachedGuid()))
			{
				// Clearing the guid stops further retries, while the stored code is kept.
				sInstance.mSettings.setPanelRegistrationManagerCachedGuid("");
			}
			
		}
	}
}
