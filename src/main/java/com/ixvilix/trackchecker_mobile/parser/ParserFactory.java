/*
 * Builds a parser that fetches a service's tracking page over HTTP and reads events and related
 * track numbers from it with the service's regexes. create binds the service, and build then needs
 * the track number set through withTrackNo, since it puts that number into the URL. One build call
 * does the fetch, the event matching, the final-status test and the related-number search, and
 * returns a ParseResult.
 */
package com.ixvilix.trackchecker_mobile.parser;

import com.ixvilix.trackchecker_mobile.AppLogger;
import com.ixvilix.trackchecker_mobile.DeliveryService;
import com.ixvilix.trackchecker_mobile.TC_Application;
import com.ixvilix.trackchecker_mobile.TrackEvent;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Creates the parser of a delivery service
 */
public final class ParserFactory {
	private ParserFactory() {
	}

	public static ParserInterface create(DeliveryService service) {
		return new PageParser().withService(service);
	}

	/**
	 * Fetches the service's "url" ({trackno} replaced by the number) and reads the events with its
	 * "event" regex (groups date, status, place), final ones by its "final" regex and related
	 * numbers by the first group of its "tracknos" regex
	 */
	private static class PageParser implements ParserInterface {
		private DeliveryService service;
		private String trackNo;
		private String title;

		@Override
		public ParserInterface withService(DeliveryService service) {
			this.service = service;
			return this;
		}

		@Override
		public ParserInterface withTrackNo(String trackNo) {
			this.trackNo = trackNo;
			return this;
		}

		@Override
		public ParserInterface withTitle(String title) {
			this.title = title;
			return this;
		}

		@Override
		public ParseResult build() {
			AppLogger.infoFormat("Parsing %1$s (%2$s) on %3$s", trackNo, title, service.getSid());
			String url;
			try {
				// URLEncoder with a named charset declares UnsupportedEncodingException, an
				// IOException, hence the catch; encoding keeps spaces or symbols from breaking the
				// URL, e.g. "AB 12" becomes "AB+12".
				url = service.getParam("url").replace("{trackno}", URLEncoder.encode(trackNo, "UTF-8"));
			} catch (IOException e) {
				return new ParseResult(ParseResult.ERROR_SITE);
			}

			String page;
			// try-with-resources closes the response on every return path below, including the
			// early error returns.
			try (Response response = TC_Application.getHttpClient()
					.newCall(new Request.Builder().url(url).build()).execute()) {
				// 401 and 403 are checked before isSuccessful so that refused access gets its own
				// code rather than ERROR_SITE.
				if (response.code() == 401 || response.code() == 403) {
					return new ParseResult(ParseResult.ERROR_NO_ACCESS);
				}
				if (!response.isSuccessful()) {
					return new ParseResult(ParseResult.ERROR_SITE);
				}
				page = response.body().string();
			} catch (IOException e) {
				AppLogger.warn("%1$s unreachable: %2$s", service.getSid(), e);
				return new ParseResult(ParseResult.ERROR_NETWORK);
			}

			String finalRegex = service.getParam("final");
			// Without a "final" param no event is marked final.
			Pattern finalPattern = finalRegex == null ? null : Pattern.compile(finalRegex);
			List<TrackEvent> events = new ArrayList<>();
			Matcher m = Pattern.compile(service.getParam("event")).matcher(page);
			while (m.find()) {
				// The event regex must define the named groups date, status and place, or group
				// throws IllegalArgumentException; the status is trimmed before the final test, so
				// surrounding whitespace does not change the match.
				String status = m.group("status").trim();
				events.add(new TrackEvent(service.getSid(), trackNo, m.group("date").trim(), status,
						m.group("place").trim(), finalPattern != null && finalPattern.matcher(status).find()));
			}

			List<String> trackNos = new ArrayList<>();
			String trackNosRegex = service.getParam("tracknos");
			if (trackNosRegex != null) {
				Matcher n = Pattern.compile(trackNosRegex).matcher(page);
				while (n.find()) {
					// The checked number is skipped regardless of case, while duplicates are
					// compared exactly, so "ab1" and "AB1" are both kept when neither is the
					// checked number.
					if (!n.group(1).equalsIgnoreCase(trackNo) && !trackNos.contains(n.group(1))) {
						trackNos.add(n.group(1));
					}
				}
			}
			return new ParseResult(events, trackNos);
		}
	}
}
