/*
 * Sends analytics events to Mixpanel and times one app session with static fields that every
 * caller shares. startSession records the start time and clears the first-action time, action
 * stamps the first action once, and endSession reports duration, seconds to first action and
 * account count, then clears both dates. Every tracking method except action swallows any
 * exception, so analytics failures never reach the caller.
 */
package io.garvilin.android.utility;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.garvilin.android.EVOAccount;

import java.util.Date;

import org.json.JSONObject;

public class MixpanelUtility {

	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	public static final String MIXPANEL_TOKEN_DEV = "YOUR_MIXPANEL_DEV_TOKEN";
	
	/**
	 * Session start and first-action times, null outside a session; they are static, so only one
	 * session is tracked at a time.
	 */
	private static Date mSessionStartDate, mFirstActionDate;
	
	public static MixpanelAPI getMixpanelInstance(Context context) {
		
		String token = MIXPANEL_TOKEN;
		
		return MixpanelAPI.getInstance(context, token);
	}
	
	public static void action() {

		// Only the first call after startSession sets the time; later calls leave it unchanged.
		if(mFirstActionDate == null) {
			mFirstActionDate = new Date();
		}
	}
	public static void startSession(Context context) {
		try {
			mSessionStartDate = new Date();
			mFirstActionDate = null;
			
			getMixpanelInstance(context).track("session", null);
		}
		catch(Exception e) {}
	}
	
	public static void endSession(Context context) {
		
		try {
			Date end = new Date();
			
			// If startSession was never called, the start date is null, the call throws, and the
			// catch drops the whole event.
			long sessionLength = differenceBetweenDates(mSessionStartDate, end);
			long actionSeconds = 0;
			
			if(mFirstActionDate != null) {
				actionSeconds = differenceBetweenDates(mSessionStartDate, mFirstActionDate);
			}
			
			MixpanelAPI mixpanel = getMixpanelInstance(context);
			JSONObject props = new JSONObject();
			
			// A first action under one second after the start truncates to 0 and is left out; for
			// example 800 ms gives 0.
			if(actionSeconds != 0) {
				props.put("seconds_to_first_action", actionSeconds);
			}
			
			props.put("duration", sessionLength);
			props.put("accounts_count", EVOAccount.countAccounts(context));
			
			mixpanel.track("session.ended", props);
			
			mSessionStartDate = null;
			mFirstActionDate = null;
		}
		catch(Exception e) {}
	}

	public static void viewedIntro(Context context) {

		try {
			getMixpanelInstance(context).track("onboarding.viewed.intro", null);
		}
		catch(Exception e) {}
	}

	public static void viewedTeam(Context context) {

		try {
			getMixpanelInstance(context).track("onboarding.viewed.who", null);
		}
		catch(Exception e) {}
	}

	public static void addNewAccount(Context context) {
		try {
			MixpanelAPI mixpanel = getMixpanelInstance(context);
			JSONObject props = new JSONObject();

			props.put("accounts_count", EVOAccount.countAccounts(context));

			mixpanel.track("account.created", props);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Integer division truncates toward zero: 2999 ms gives 2 seconds, and a second date before
	 * the first gives a negative count.
	 */
	private static long differenceBetweenDates(Date firstDate, Date secondDate) {
		
		long milliseconds = secondDate.getTime() - firstDate.getTime();
		long seconds = (milliseconds / 1000);
		
		return seconds;
	}
}
