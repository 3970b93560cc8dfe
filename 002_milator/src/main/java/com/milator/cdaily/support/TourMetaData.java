package com.milator.cdaily.support;

import com.milator.cdaily.business.UserMetaData;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Meta data information about tours
 *
 */
public class TourMetaData {
	private UserMetaData umd;
	private HashMap<String, Integer> mData;

	// If the user has seen the tour 3 times no need to show it!
	private final static int MAX_SHOWS = 3;

	private TourMetaData(UserMetaData umd) {
		this.umd = umd;
	}

	public boolean showTour(String tourKey) {
		if (!getTourData().containsKey(tourKey)) {
			return true;
		}
		return mData.get(tourKey) < MAX_SHOWS;
	}

	public void markTourComplete(String tourKey) {
		getTourData().put(tourKey, MAX_SHOWS);
	}

	public void incrementSeenCount(String tourKey) {
		if (getTourData().containsKey(tourKey)) {
			mData.put(tourKey, mData.get(tourKey) + 1);
		} else {
			mData.put(tourKey, 1);
		}
	}

	protected Map<String, Integer> getTourData() {
		if (mData == null) {
			if (umd.meta_content == null) {
				mData = new HashMap<>();
			} else {
				mData = (HashMap<String, Integer>) umd.deserializeContent();
			}
		}
		return mData;
	}

	public void reset() {
		getTourData().clear();
	}

	/**
	 * Called to save any changes
	 *
	 * @return if the update worked
	 * @throws SQLException if a database issue
	 */
	public boolean update() throws SQLException {
		umd.serializeContent((HashMap<String, Integer>) getTourData());
		return umd.update();
	}

	/**
	 * Gets the tour meta data information for a user
	 *
	 * @param userID the user to get it for
	 * @return the meta data information
	 */
	public static TourMetaData getTourMetaData(int userID) {
		UserMetaData umd = UserMetaData.getEntry(userID, UserMetaData.MetaDataType.TOUR, TourMetaData.class.getName());
		return new TourMetaData(umd);
	}
}
