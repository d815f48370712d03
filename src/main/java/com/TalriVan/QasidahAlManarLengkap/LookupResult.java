/*
 * Parses one statistics page into a reusable value: parse strips markup, splits the text into
 * seven comma fields, turns the first six into ints and keeps the rest as the summary. empty()
 * hands out one shared instance whose numbers stay 0 and whose summary is "".
 */
package com.TalriVan.QasidahAlManarLengkap;

/**
 * A live stream's statistics, as its server's statistics page gives them: the page's text is
 * "current listeners,online,peak listeners,max listeners,unique listeners,bitrate,summary".
 */
public class LookupResult {

	private static final LookupResult EMPTY = new LookupResult();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String summary = "";

	/** The one result that stands for "no statistics"; screens compare with it by identity. */
	public static LookupResult empty() {
		return EMPTY;
	}

	/** What the stream is playing now; "" when the page names nothing. */
	public String getSummary() {
		return summary;
	}

	/** Reads a statistics page; null when its text is not statistics. */
	static LookupResult parse(String page) {
		// Markup is stripped first, so a page wrapped in HTML still reads. The split limit of 7
		// keeps commas in the summary inside the last field. For example, "3,1,9,100,5,128,Song,
		// Part 2" gives the summary "Song, Part 2".
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six commas means the text cannot be statistics.
		if (values.length < 7)
			return null;
		LookupResult result = new LookupResult();
		try {
			result.currentListeners = Integer.parseInt(values[0].trim());
			result.online = Integer.parseInt(values[1].trim());
			result.peakListeners = Integer.parseInt(values[2].trim());
			result.maxListeners = Integer.parseInt(values[3].trim());
			result.uniqueListeners = Integer.parseInt(values[4].trim());
			result.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		result.summary = values[6].trim();
		return result;
	}
}
