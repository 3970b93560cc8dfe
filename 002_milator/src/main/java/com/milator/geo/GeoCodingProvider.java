package com.milator.geo;

import java.io.IOException;

/**
 * <h1>GeoCodingProvider - turns addresses into coordinates</h1>
 * 
 * <p>Implementations are created by name (setting RADIUS_SEARCH.Class) through a public
 * constructor taking the service's API key (setting RADIUS_SEARCH.APIKey).</p>
 */
public interface GeoCodingProvider
{
	/**
	 * look up a street address.
	 * @throws IOException - the service could not be reached or answered nonsense.
	 */
	public GeoCodingOperationResult geoCodeAddress(String address) throws IOException;

	/**
	 * look up a postal (zip) code.
	 * @throws IOException - the service could not be reached or answered nonsense.
	 */
	public GeoCodingOperationResult geoCodePostalCode(String postalCode) throws IOException;
}
