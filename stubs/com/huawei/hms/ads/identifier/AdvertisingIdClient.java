// Stand-in for Huawei HMS's advertising id client (OAID), an ad service that no registry here serves.
// Only what CommonBridge calls by reflection: getAdvertisingIdInfo(Context).getId(), a random UUID
// made once per process.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	private static final String ID = UUID.randomUUID().toString();

	/**
	 * Ignores context; real call asks HMS Core for the id.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		return new Info();
	}

	public static class Info {
		public String getId() {
			return ID;
		}
	}
}
