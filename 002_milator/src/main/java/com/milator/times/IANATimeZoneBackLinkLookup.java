/*
 * Builds a lookup table from time-zone data text in the IANA tz format by scanning one or more
 * streams for Link lines. Each Link maps a link (alias) name to the zone it points at. The
 * finished map is then queried by name or exposed read-only.
 */
package com.MilaTor.times;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IANATimeZoneBackLinkLookup {
	private Map<String, String> map;

	public IANATimeZoneBackLinkLookup(File f) throws IOException {
		this(Files.newInputStream(f.toPath()));
	}
	
	/**
	 * Only the first stream is checked for null; an empty argument list is rejected too.
	 */
	public IANATimeZoneBackLinkLookup(InputStream... files) {
		if ((files.length==0) || (files[0]==null)) {
			throw new InvalidParameterException("InputStream is null!");
		}
		map = new HashMap<>();
		
		for (InputStream is: files) {
		try {
			try {
		BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String currLine;
		while ((currLine = in.readLine()) != null) {
			// Only lines beginning with "Link" followed by whitespace are used, so comments and
			// Zone/Rule lines are skipped.
			if (currLine.matches("^Link\\s+.*")) {
				String[] asParts = currLine.split("\\s+");
				if (asParts.length >= 3) {
					// The third field is the alias and the second is the target. For example,
					// "Link America/New_York US/Eastern" maps US/Eastern to America/New_York. A
					// repeated alias keeps the last target read.
					map.put(asParts[2], asParts[1]);
				} else {
					System.err.println(this.getClass().getName() + " reading input stream. A malformed line: \"" + currLine + "\" was found!" );
				}
			}
		}
			} finally {
				try {
				// The stream is closed even if reading fails, and errors from closing are ignored.
				is.close();
				} catch  (IOException io) {
					
				}
			}
		} catch (IOException e) {
			// A read error is only printed, so the remaining streams are still processed.
			e.printStackTrace(System.err);
		}
	}
	}
	
	public String getLinkZone(String sLinkName) {
		// A null name yields "GMT", while an unknown name yields null from the map.
		if (sLinkName==null) { return("GMT"); }
		return map.get(sLinkName);
	}
	
	public Map<String, String> getMap() {
		return(Collections.unmodifiableMap(map));
	}
}
