/*
 * TrackInfoReadyCallback copies these fields one by one into the activity.
 */
package com.TalriVan.QasidahAlManarLengkap;

/** A file's tags, as the platform's tag reader gives them; null where the file has none. */
public class TrackInfo {

	public String artist;
	public String album;
	public String year;
}
