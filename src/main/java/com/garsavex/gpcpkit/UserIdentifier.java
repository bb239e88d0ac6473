package com.garsavex.gpcpkit;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.Random;

class UserIdentifier {
	private static String userId;
	private static char[] idAlphabet = new char[52 + 10];

	/**
	 * The id is "gp" plus 32 characters, 34 in all. nextInt(52) draws only from the first 52
	 * alphabet entries, which are letters.
	 */
	private static String generateId(){
		for (int i = 0; i < 26; ++i) {
			idAlphabet[i] = (char)('a'+i);
			idAlphabet[26+i] = (char)('A'+i);
		}
		for (int i = 0; i < 10; ++i) {
			idAlphabet[52+i] = (char)('0'+i);
		}

		StringBuilder uniqueIdBuilder = new StringBuilder();
		uniqueIdBuilder.append("gp");

		Random random = new Random();
		for(int i = 0; i< 32; ++i)
			uniqueIdBuilder.append(idAlphabet[random.nextInt(52)]);

		return uniqueIdBuilder.toString();
	}

	/**
	 * Cached in a static after the first call. The device id is used when READ_PHONE_STATE is
	 * granted and the system gives it (Android 10 and later refuse it to ordinary apps); otherwise
	 * a stored or generated id is used.
	 */
	public static String getUserId(Context context) {
		if(userId != null) return userId;

		if (!(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED))
			try {
				userId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (SecurityException e) {
				// falls back to the stored id below
			}

		if(userId != null) return userId;

		loadOrCreateId(context);
		return userId;
	}
	private static void loadOrCreateId(Context context){
		String filename = "UserIdentifierFile";
		SharedPreferences prefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);

		if (!prefs.contains("UserId")) {
			userId = generateId();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("UserId", userId);
			// commit() writes synchronously, so the id is on disk before it is returned.
			editor.commit();
		} else {
			userId = prefs.getString("UserId", "errorLoadingPrefFile");
		}
	}
}
