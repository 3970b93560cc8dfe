/*
 * Saves locations whose coordinates come from a local GeoCodingServer, which knows a single
 * address. WebApp's service URL property points GoogleGeoCodingImpl at that server; the provider
 * is built after the property is set, and each test gets a new server that is stopped afterwards.
 */
package com.milator.cdaily.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milator.cdaily.support.WebApp;
import com.milator.geo.GeoCodingOperationResult;
import com.milator.geo.GoogleGeoCodingImpl;
import com.milator.testsupport.DerbyTestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.GeoCodingServer;

/**
 * A location's coordinates come from the geocoding service (here its stand-in) when it is saved.
 */
public class LocationGeoCodingTest
{
	private static final String WHITE_HOUSE = "1600 Pennsylvania Ave NW, Washington, DC 20500 USA";

	private GeoCodingServer service;
	private GoogleGeoCodingImpl provider;

	@Before
	public void startService() throws Exception
	{
		DerbyTestDatabase.start();
		// Port 0 is passed to GeoCodingServer, and the test reads the real address from getURL.
		service = new GeoCodingServer(0);
		service.addPlace(WHITE_HOUSE, 38.8976763, -77.0365298);
		WebApp.setProperty(GoogleGeoCodingImpl.SERVICE_URL_PROPERTY, service.getURL());
		// Built after the URL property is set, so it queries the local server.
		provider = new GoogleGeoCodingImpl("test-key");
	}

	@After
	public void stopService()
	{
		service.stop();
	}

	@Test
	public void coordinatesFilledFromTheService() throws Exception
	{
		location loc = new location();
		loc.location_name = "White House";
		loc.location_address = WHITE_HOUSE;

		assertTrue(loc.updateGeoCodeData(provider));
		// A successful lookup also sets FLAG_VERIFIED on the location.
		assertTrue(loc.isFlagSet(location.FLAG_VERIFIED));
		loc.update();

		location saved = new location(loc.location_id);
		// The tolerance of 1e-7 matches the seven decimals that addPlace registered, so the stored
		// value must keep that precision.
		assertEquals(38.8976763, saved.getLatitude(), 1e-7);
		assertEquals(-77.0365298, saved.getLongitude(), 1e-7);
	}

	@Test
	public void addressTheServiceCannotFind() throws Exception
	{
		GeoCodingOperationResult result = provider.geoCodeAddress("1 Nowhere Lane, Atlantis");

		assertFalse(result.wasSuccess());
		// An unknown address fails with status ZERO_RESULTS and no results, without throwing.
		assertEquals("ZERO_RESULTS", result.getStatus());
		assertEquals(0, result.getResultCount());

		location loc = new location();
		loc.location_name = "Atlantis";
		loc.location_address = "1 Nowhere Lane, Atlantis";
		assertTrue(loc.updateGeoCodeData(provider)); // asked, but nothing to fill in
		assertNull(loc.latitude);
		// A failed lookup leaves latitude null and the location unverified.
		assertFalse(loc.isFlagSet(location.FLAG_VERIFIED));
	}
}
