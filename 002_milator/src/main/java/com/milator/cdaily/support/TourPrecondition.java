package com.milator.cdaily.support;

import java.util.Map;

/**
 * Used to check preconditions to tours
 */
public interface TourPrecondition {
	/**
	 * Allows for running a check to determine if any preconditions are met by the current context
	 *
	 * @param tourId  the ID for the tour
	 * @param context the map of context parameters
	 * @return true if the tour should run, otherwise false
	 */
	public Boolean meetsPreconditions(String tourId, Map<String, Object> context);

}
