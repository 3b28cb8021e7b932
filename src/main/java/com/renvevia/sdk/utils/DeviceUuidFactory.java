/*
 * Gives each install one random UUID, kept the same across calls and restarts by storing it in a
 * private preferences file.
 */
package com.renvevia.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备唯一标识，首次生成后保存在SharedPreferences中，之后每次都返回同一个值
 */
public class DeviceUuidFactory {
	
	private static final String PREFS_FILE = "renvevia_device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	
	private final UUID uuid;
	
	public DeviceUuidFactory(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		final String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (null != id) {
			// A stored value that isn't a valid UUID string makes fromString throw
			// IllegalArgumentException out of the constructor.
			uuid = UUID.fromString(id);
		} else {
			uuid = UUID.randomUUID();
			// commit writes synchronously, so the new id is saved before the constructor returns
			// and is reused from then on.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		}
	}
	
	public UUID getDeviceUuid() {
		return uuid;
	}
	
}
