/*
 * Keeps one TripInfo in memory and as JSON under a single storage key; getTripInfo reads storage
 * only while nothing is cached, and setTripInfo writes to both.
 */
package org.quavilia.taxi42.mobile.driver.taximeter;

import com.google.gson.Gson;

import org.quavilia.taxi42.mobile.driver.Storage;

public class TripInfoManager {
	private static final String PREF_TRIP_INFO = "trip-info";
	
	private Storage storage;
	private TripInfo tripInfo;
	
	public TripInfoManager(Storage storage) {
		this.storage = storage;
		tripInfo = null;
	}
	
	TripInfo getTripInfo() {
		if (tripInfo != null) return tripInfo; 
		String json = storage.getString(PREF_TRIP_INFO, null);
		// A missing or blank stored value returns null and leaves the cache empty, so the next
		// call reads storage again.
		if (json != null && !json.trim().isEmpty()) {
			Gson gson = new Gson();
			tripInfo = gson.fromJson(json, TripInfo.class);
			return tripInfo;
		}
		return null;
	}
	
	void setTripInfo(TripInfo info) {
		this.tripInfo = info;
		if (info == null) {
			storage.putString(PREF_TRIP_INFO, null);
		}
		else {
			Gson gson = new Gson();
			storage.putString(PREF_TRIP_INFO, gson.toJson(info));
		}
	}

}
