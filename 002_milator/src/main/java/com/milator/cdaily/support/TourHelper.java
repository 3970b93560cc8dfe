package com.milator.cdaily.support;

import com.MilaTor.io.CommentRemovingReader;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Provides easy access to the tours and tour status information
 */
public class TourHelper {
	private TourHelper() {
	}

	/**
	 * Reads the tours from the JSON file And filters for tours only matching the "theClass" provided as a parameter. If
	 * not provided, all tours are returned.
	 *
	 * @param theClass the class to filter for
	 * @return the list of tours that apply, or all if the class is null
	 */
	public static List<Tour> getTours(String theClass) {
		InputStream is = null;
		List<Tour> tours;
		try {
			is = TourHelper.class.getResourceAsStream("/resources/Tours.json");
			CommentRemovingReader jsonReader = new CommentRemovingReader(is);
			String jsonText = jsonReader.readAll();
			jsonReader.close();
			JSONObject tourDef = new JSONObject(jsonText);
			JSONObject allTours = tourDef.getJSONObject("Tours");
			tours = new ArrayList<>();
			for (Object o : allTours.keySet()) {
				JSONObject def = allTours.getJSONObject((String) o);
				def.put("ID", (String) o);
				Tour tour = new Tour(def);
				if (tour.appliesTo(theClass)) {
					tours.add(tour);
				}
			}
			// sort them based on position/rank
			Collections.sort(tours);
		} catch (IOException e) {
			tours = Collections.emptyList();
			WebApp.log("Reading Tours File", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// nothing
				}
			}
		}
		return tours;
	}

	public static List<Tour> filterForClass(String theClass, List<Tour> tours) {
		if (tours.isEmpty()) {
			return tours;
		}
		List<Tour> filtered = new ArrayList<>();
		for (Tour t : tours) {
			if (t.appliesTo(theClass)) {
				filtered.add(t);
			}
		}
		return filtered;
	}

	public static List<Tour> filterForUnseen(int user_id, List<Tour> tours) {
		if (tours.isEmpty()) {
			return tours;
		}
		TourMetaData tmd = TourMetaData.getTourMetaData(user_id);
		if (tmd.getTourData().isEmpty()) {
			return tours;
		}
		List<Tour> filtered = new ArrayList<>();
		for (Tour t : tours) {
			if (tmd.showTour(t.getId())) {
				filtered.add(t);
			}
		}
		return filtered;
	}

	public static void resetHints(int user_id, HttpSession... session) {
		TourMetaData tmd = TourMetaData.getTourMetaData(user_id);
		try {
			tmd.reset();
			tmd.update();
		} catch (SQLException e) {
			WebApp.log(TourHelper.class.getName() + ".resetHints()", e);
		}
		if (session.length != 0) {
			synchronized (session[0]) {
				session[0].removeAttribute(Tour.class.getName());
			}
		}
	}
}
