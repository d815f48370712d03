/*
 * The single playback mode, which PodcastPreferences reads back by name.
 */
package com.TalriVan.QasidahAlManarLengkap;

/** How AudioService plays: from the network as a stream. Its ordinal is the PLAYER_TYPE extra. */
public enum PlayerType {
	STREAM
}
