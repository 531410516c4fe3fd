/*
 * Holds mutable static settings for the billing and trial code: URLs, retry counts, expiry limits
 * and message text. Unset values start as null or -1. TrialOnLaunches reads
 * MAS_EXPIRATION_LAUNCHES on every check, but copies DISPLAY_MESSAGE and MAS_PERMITRUN_URL only
 * once.
 */
package com.brabetix.billing.midp;

public class MasUrl {
	public static String MAS_PACKET_BASE_BILLING_URL = null;	
	public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;	
	public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
	public static int MAS_PRELOAD_APP_TRY_TIMES = -1;
	public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;
	public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES = -1;
	public static String OTA_NOTIFICATION_RECORD_STORE = null;
	public static String OTA_NOTIFICATION_URL = null;
	/**
	 * Launches allowed before expiry: with 1, the first run stores a count of 1 and the second run
	 * sees 1 >= 1.
	 */
	public static int MAS_EXPIRATION_LAUNCHES = 1;
	public static long MAS_EXPIRATION_DATE = -1;
	public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null;
	public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
	public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
	public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;
	/**
	 * Copied when TrialOnLaunches initializes, so later changes never reach the expiry form.
	 */
	public static String DISPLAY_MESSAGE = "This trial application has expired. Please download the full version";
	public static String MAS_PERMITRUN_URL = "http://mbox.monternet.com/4g/w?d=NokiaNGageQD&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DPermitRun%26key%3DYOUR_APP_KEY";
}
