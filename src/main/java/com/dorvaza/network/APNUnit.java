/*
 * Manages mobile APN entries through the telephony carriers content provider. enableVPDN deletes
 * entries whose name ends in pem, inserts a new one built from the SIM operator code and the given
 * credentials, and makes it the preferred APN. Deletion works by row id or by name pattern, and
 * setDefaultAPN writes the preferred-APN row. Provider failures are logged or ignored rather than
 * thrown.
 */
package com.dorvaza.network;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

public class APNUnit {

	// 声明APN path字符串
	public static final Uri APN = Uri.parse("content://telephony/carriers");

	public static final Uri APN_PREFER = Uri.parse("content://telephony/carriers/preferapn");


	// 使用Android API 添加APN

	public static int enableVPDN(Context context, String apn, String userName,
			String passWord) {
		// Stays -1 when there is no operator code, when the insert returns no row, or when an
		// SQLException occurs. In those cases the caller gets -1.
		int apnId = -1;
		deleteAPNbyName(context, "pem");
		// 得到SIM卡运营商代码
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String iNumeric = telephonyManager.getSimOperator();
		// An empty operator code skips the insert entirely. Otherwise the code is split into its
		// first three characters for mcc and the rest for mnc; for example, 12345 gives mcc 123
		// and mnc 45. This assumes the code has at least three characters.
		if (iNumeric.length() != 0) {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("name", "pem");
			values.put("apn", apn);
			values.put("type", "default");
			values.put("numeric", iNumeric);
			values.put("mcc", iNumeric.substring(0, 3));
			values.put("mnc", iNumeric.substring(3, iNumeric.length()));

			values.put("proxy", "");
			values.put("port", "");
			values.put("mmsproxy", "");
			values.put("mmsport", "");
			values.put("user", userName);
			values.put("server", "");
			values.put("password", passWord);
			values.put("mmsc", "");
			values.put("authtype", "2");

			Cursor c = null;
			try {
				// 添加一条新的APN记录
				Uri newRow = resolver.insert(APN, values);
				if (newRow != null) {
					c = resolver.query(newRow, null, null, null, null);
					int idIndex = c.getColumnIndex("_id");
					c.moveToFirst();
					// The new row's _id is read back by querying the URI that the insert returned,
					// and it is read as a short.
					apnId = c.getShort(idIndex);
				}
			} catch (SQLException e) {
				Log.d("insert apn err", e.getMessage());
			}
			if (c != null)
				c.close();
			// 设置添加的APN为默认APN
			if (apnId != -1)
				setDefaultAPN(context, apnId);
		}
		return apnId;
	}

	private static void testAPN(ContentResolver c) {
		Cursor cursor = c.query(APN, null, null, null, null);
		// the following code will print something useful
		if (cursor != null && cursor.moveToFirst()) {
			do {
				for (int j = 0, cm = cursor.getColumnCount(); j < cm; j++) {
					Log.v("apn",
							cursor.getColumnName(j) + ":"
									+ cursor.getString(j));
				}
			} while (cursor.moveToNext());
		}
	}

	public static void setDefaultAPN(Context context, int id) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("apn_id", id);
		try {
			resolver.update(APN_PREFER, values, null, null);
		} catch (SQLException e) {
		}
	}

	public static void deleteAPNbyId(Context context, String id) {
		try {
			context.getContentResolver().delete(APN, "_id = ?", new String[] { id });
		} catch (Exception e) {
			Log.d("pem", "DeleteApn-----------------" + e.getMessage());
		}
	}

	public static void deleteAPNbyName(Context context, String name) {
		try {
			// The pattern "%" + name matches every entry whose name ends with the given text, not
			// only exact matches.
			context.getContentResolver().delete(APN, "name like ?", new String[] { "%" + name });
		} catch (Exception e) {
			Log.d("pem", "DeleteApn-----------------" + e.getMessage());
		}
	}

	public static void disableAPN(Context context, String apnId) {
		deleteAPNbyId(context, apnId);
	}


}
