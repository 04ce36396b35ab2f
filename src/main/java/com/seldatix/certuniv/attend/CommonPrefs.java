/*
 * Stores and reads several university, student and certificate values as strings in one private
 * SharedPreferences file, one key per value. Each save method opens the file, writes its single
 * key and commits, while each getter reopens the file and reads that key back with a default. Save
 * and get for the same value share one private key constant, so a key string appears only once.
 * Most getters default to an empty string; the count getter defaults to "0".
 */
package com.seldatix.certuniv.attend;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class CommonPrefs {

	public static final String TAG = "[CommonPrefs]";
	/**
	 * Reassigned by every save method and used only inside that same call; the getters never read
	 * it.
	 */
	private static SharedPreferences commonPref;

	/**
	 * Name of the preferences file on disk; changing it leaves previously saved values behind in
	 * the old file.
	 */
	private static final String COMPANY_INFO_PREF = "com.seldatix.certuniv.pref";


	private static final String CERT_TYPE = "cert_type";
	public static void saveCert_type(Context context, String Name){
		commonPref = context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = commonPref.edit();
		// Passing null as the value removes the key, so the matching getter then returns its
		// default.
		edit.putString(CERT_TYPE, Name);
		// commit writes synchronously on the calling thread, so a getter called right after this
		// returns the new value.
		edit.commit();
	}

	/**
	 * Returns "" when nothing was saved, so callers can test isEmpty instead of checking for null.
	 */
	public static String getCert_type(Context context) {
		return context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE).getString(CERT_TYPE, "");
	}


	private static final String CERT_PROC_RESULT = "cert_proc_result";
	public static void saveCert_proc_result(Context context, String Name){
		commonPref = context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = commonPref.edit();
		edit.putString(CERT_PROC_RESULT, Name);
		edit.commit();
	}

	public static String getCert_proc_result(Context context) {
		return context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE).getString(CERT_PROC_RESULT, "");
	}

	private static final String CERT_CNT = "cert_count";
	/**
	 * The count is kept as a string, so callers parse it themselves.
	 */
	public static void saveCert_count(Context context, String Name){
		commonPref = context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = commonPref.edit();
		edit.putString(CERT_CNT, Name);
		edit.commit();
	}

	public static String getCert_count(Context context) {
		// Defaults to "0" rather than "", so parsing a count that was never saved yields zero
		// instead of failing.
		return context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE).getString(CERT_CNT, "0");
	}

	/**
	 * The stored key string differs from the method name; renaming it would orphan values already
	 * saved under "class_cert_time".
	 */
	private static final String CERT_TIME = "class_cert_time";
	public static void saveClass_cert_time(Context context, String Name){
		commonPref = context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = commonPref.edit();
		edit.putString(CERT_TIME, Name);
		edit.commit();
	}

	public static String getClass_cert_time(Context context) {
		return context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE).getString(CERT_TIME, "");
	}


	private static final String UNI_NAME_KEY = "uni_name";
	public static void saveUniName(Context context, String Name){
		commonPref = context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = commonPref.edit();
		edit.putString(UNI_NAME_KEY, Name);
		edit.commit();
	}

	public static String getUniName(Context context) {
		return context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE).getString(UNI_NAME_KEY, "");
	}

	private static final String UNI_CODE_KEY = "uni_code";
	public static void saveUniCD(Context context, String Name){
		commonPref = context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = commonPref.edit();
		edit.putString(UNI_CODE_KEY, Name);
		edit.commit();
	}

	public static String getUniCD(Context context) {
		return context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE).getString(UNI_CODE_KEY, "");
	}

	private static final String STUD_NAME_KEY = "stud_name";
	public static void saveStudName(Context context, String Name){
		commonPref = context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = commonPref.edit();
		edit.putString(STUD_NAME_KEY, Name);
		edit.commit();
	}

	public static String getStudName(Context context) {
		return context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE).getString(STUD_NAME_KEY, "");
	}

	private static final String STUD_CODE_KEY = "stud_cd";
	public static void saveStudCD(Context context, String Name){
		commonPref = context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = commonPref.edit();
		edit.putString(STUD_CODE_KEY, Name);
		edit.commit();
	}

	public static String getStudCD(Context context) {
		return context.getSharedPreferences(COMPANY_INFO_PREF,
				Activity.MODE_PRIVATE).getString(STUD_CODE_KEY, "");
	}
}
