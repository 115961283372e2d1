package com.ixvilix.trackchecker_mobile.parser;

import com.ixvilix.trackchecker_mobile.DeliveryService;

/**
 * Checks one track number on one delivery service
 */
public interface ParserInterface {
	ParserInterface withService(DeliveryService service);

	ParserInterface withTrackNo(String trackNo);

	ParserInterface withTitle(String title);

	/** Fetches the tracking page and parses it */
	ParseResult build();
}
