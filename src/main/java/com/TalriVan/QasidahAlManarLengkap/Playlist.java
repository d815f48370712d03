/*
 * Holds a screen's tracks and the cursor the player moves. Builder makes a playlist straight from
 * resource arrays; PlaylistExpander makes one while replacing podcast entries with episodes
 * fetched over the network; PlaylistFile saves and restores a playlist, its modes and its cursor
 * as JSON. Navigation (advance, previous, shuffle) changes only currentIndex and the item order,
 * never which items are held. Every playlist's shuffle shares one static Random until beginUpdate
 * replaces it. The volatile flags on the helper classes let another thread watch progress or ask
 * for cancellation while work runs.
 */
package com.TalriVan.QasidahAlManarLengkap;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a cursor (the current index) and the modes that say how the
 * cursor moves. The id is the screen's playlist path ("Audio332479/playlist_..."); its first segment
 * is the folder that holds the playlist's bundled assets.
 */
public class Playlist {

	/**
	 * One source of shuffle order shared by all playlists, replaced only by beginUpdate.
	 */
	private static Random random = new Random();

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the cursor moves: a user's next, or the end of a track. */
	public enum PlaylistTrigger { MANUAL, COMPLETION }

	public enum PlaylistSource { AUTOMATIC }

	public String id;
	public String title;
	public String description;
	public String language;
	public String version;
	public String origin;
	public String folder;
	public String className;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The state AudioService last reported for this playlist. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 means no current track, and getCurrentItem then gives null. setCurrentIndex stores any
	 * value without a range check, and an out-of-range value reads back as no track.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		// An id of "Audio332479/playlist_x" gives the folder "Audio332479". An id with no slash
		// becomes its own folder.
		folder = id == null ? null : id.split("/")[0];
	}

	/** True when one of the track types is a podcast feed, whose episodes the PlaylistManager fetches. */
	public static boolean needsExpansion(Context context, int typesArrayRes, int filesArrayRes) {
		// Returns as soon as one entry parses as PODCAST.
		for (String type : context.getResources().getStringArray(typesArrayRes))
			if (AudioItem.Type.parse(type) == AudioItem.Type.PODCAST)
				return true;
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	public int indexOf(AudioItem item) {
		// Matches by AudioItem.isSameAs and returns the first equivalent track. indexOfUrl
		// compares exact url strings instead.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).url.equals(url))
				return i;
		return -1;
	}

	/** The same playlist (the same id), whatever its order or content. */
	public boolean isSameAs(Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks in the same order. */
	public boolean isSameContent(Playlist other) {
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		return true;
	}

	public boolean matches(Object other) {
		// Both the id and the track order must agree, so a shuffled copy of the same playlist does
		// not match.
		return other instanceof Playlist && isSameAs((Playlist) other) && isSameContent((Playlist) other);
	}

	/** The track at index is the current one, so it can be paused, stopped or reset. */
	public boolean isPlayable(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** Starts a new shuffle order for the playlists that are handed on from now: a new random seed. */
	public static void beginUpdate() {
		// Only shuffles made after this call use the new sequence.
		random = new Random();
	}

	/** Shuffles the order in place; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		// The cursor follows its track to the new position by an equals lookup. With no current
		// track the cursor is left as it was.
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	/** Moves back one track; before the first it goes to the last when all tracks repeat. */
	public void previous() {
		// With the cursor at 0 or -1, it wraps to the last track only under ALL_TRACKS and
		// otherwise stays where it is.
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
			currentIndex = items.size() - 1;
	}

	/**
	 * Moves to the next track. At the end of a track (COMPLETION) repeat ONE_TRACK keeps the cursor,
	 * and past the last track only ALL_TRACKS (or a MANUAL next) goes back to the first. Returns
	 * false when there is no next track.
	 */
	public boolean advance(PlaylistTrigger trigger) {
		if (items.isEmpty())
			return false;
		// Example: under ONE_TRACK with the cursor at 2, a COMPLETION leaves the cursor at 2 and
		// returns true, so the same track plays again. A MANUAL next still moves on.
		if (trigger == PlaylistTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		// From -1 this moves to 0, so advance also starts a playlist that has no current track.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		// Example with 3 tracks and the cursor at 2: MANUAL wraps to 0. COMPLETION wraps only
		// under ALL_TRACKS; otherwise it returns false and the cursor stays at 2.
		if (trigger == PlaylistTrigger.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Adds the tracks of the four parallel string-arrays; a podcast entry is replaced by its episodes. */
	private static void addTracks(List<AudioItem> out, String[] files, String[] titles, String[] descriptions,
			String[] types, PlaylistExpander expander) throws IOException {
		// The four arrays are read at the same index, so titles, descriptions and types must each
		// be at least as long as files. A podcast entry's own title and description are dropped in
		// favour of the feed's episodes.
		for (int i = 0; i < files.length; i++) {
			AudioItem.Type type = AudioItem.Type.parse(types[i]);
			// Without an expander, as on the Builder's path, a podcast entry stays one item of
			// type PODCAST.
			if (type == AudioItem.Type.PODCAST && expander != null)
				expander.addEpisodes(out, files[i]);
			else
				out.add(new AudioItem(files[i], titles[i], descriptions[i], type));
		}
	}

	/** Builds a playlist from the screen's string-arrays, with no network access. */
	public static class Builder {
		/**
		 * Collects tracks across fromResources calls. build copies the list, so later calls do not
		 * change playlists already built.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		public String path;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;

		public Builder(Context context) {
		}

		public Builder fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources r = context.getResources();
			// With a null expander addTracks makes no network calls, so the checked IOException is
			// wrapped rather than declared.
			try {
				addTracks(items, r.getStringArray(files), r.getStringArray(titles), r.getStringArray(descriptions),
						r.getStringArray(types), null);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return this;
		}

		public Playlist build() {
			// The built playlist's title stays null, and the path becomes both its id and, through
			// the constructor, its folder.
			Playlist p = new Playlist(path, null, new ArrayList<AudioItem>(items));
			p.source = source;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.className = className;
			return p;
		}
	}

	/** Builds a playlist from the string-arrays, fetching each podcast feed's episodes. */
	public static class PlaylistExpander {
		private final String id;
		private final String title;
		public String description;
		public String language;
		public String version;
		public String origin;
		/**
		 * Volatile so a cancel from another thread is seen both by the feed loop and by expand.
		 */
		private volatile boolean cancelled;
		private volatile boolean expanding;
		private volatile boolean loading;
		private Playlist playlist;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Runs on the caller's thread; getPlaylist() is null when a feed failed or the work was cancelled. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Tracks are collected in a local list, so a failed or cancelled run never publishes a
			// partial playlist.
			List<AudioItem> items = new ArrayList<AudioItem>();
			expanding = true;
			try {
				addTracks(items, files, titles, descriptions, types, this);
				// A cancel during the last feed still leaves no new playlist, even though
				// addTracks returned normally.
				if (!cancelled) {
					playlist = new Playlist(id, title, items);
					playlist.description = description;
					playlist.language = language;
					playlist.version = version;
					playlist.origin = origin;
				}
			} catch (IOException e) {
				// On a failed feed the whole run is dropped. getPlaylist keeps whatever an earlier
				// run set, which is null on a first run.
				e.printStackTrace();
			} finally {
				expanding = false;
			}
			return this;
		}

		public Playlist getPlaylist() {
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isExpanding() {
			return expanding;
		}

		/** Reads an RSS feed: each item's enclosure becomes a remote track. */
		void addEpisodes(List<AudioItem> out, String feedUrl) throws IOException {
			// loading covers only the feed download, while expanding covers the whole expand call,
			// so both are true while a feed downloads.
			loading = true;
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("Feed " + feedUrl + ": HTTP " + connection.getResponseCode());
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				String episodeTitle = null, episodeDescription = null, enclosure = null;
				// Checking cancelled on every parser event stops a long feed partway through.
				// Episodes already added to out are then thrown away by expand.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String name = parser.getName();
					// Opening an item clears the three values, so one episode's data never carries
					// into the next.
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						episodeTitle = episodeDescription = enclosure = null;
					} else if (event == XmlPullParser.START_TAG && "title".equals(name)) {
						// A title or description at channel level also lands here, but the next
						// item start tag clears it.
						episodeTitle = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && "description".equals(name)) {
						episodeDescription = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && "enclosure".equals(name)) {
						enclosure = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(name) && enclosure != null) {
						// An item without an enclosure url is skipped. Its title and description
						// may be null.
						out.add(new AudioItem(enclosure, episodeTitle, episodeDescription, AudioItem.Type.REMOTE));
					}
				}
			} catch (XmlPullParserException e) {
				// Parse errors become IOException, so expand handles them the same way as network
				// failures.
				throw new IOException("Feed " + feedUrl + " is not RSS", e);
			} finally {
				// Runs after success, an HTTP error and a parse error alike, so loading never
				// stays true.
				connection.disconnect();
				loading = false;
			}
		}
	}

	/** Reads and writes a playlist as a JSON file in the app's private files. */
	public static class PlaylistFile {
		public enum CancelMode { NONE, CANCEL }

		/**
		 * Polled by open between chunks and by readPlaylist between items, so setting CANCEL from
		 * another thread stops either one early.
		 */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the file was saved, in ms. */
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;
		private volatile boolean loading;
		private volatile boolean parsing;

		public PlaylistFile() {
			this(null);
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file and its save time; a missing file throws FileNotFoundException. */
		public void open(Context context, String filename) throws IOException {
			loading = true;
			// try-with-resources closes the file even when the JSON fails to parse.
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A read of 0 bytes also ends the loop, as does a cancel between chunks.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
					bytes.write(buffer, 0, n);
				// A cancelled open returns normally and leaves json as it was, which is null on a
				// fresh instance.
				if (isCancelled())
					return;
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp throws JSONException and is reported as not a
				// playlist file.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				// Clearing json makes hasFailed true after a bad file.
				json = null;
				throw new IOException(filename + " is not a playlist file", e);
			} finally {
				loading = false;
			}
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		/** Nothing was read, and nothing can be parsed. */
		public boolean hasFailed() {
			return json == null;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isParsing() {
			return parsing;
		}

		/**
		 * Requires a successful open first, because it reads from json already in memory.
		 */
		public Playlist readPlaylist(Context context) throws IOException {
			parsing = true;
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				// A cancel stops adding items but still builds a playlist from the items read so
				// far.
				for (int i = 0; i < array.length() && !isCancelled(); i++) {
					JSONObject o = array.getJSONObject(i);
					// url and type are required for each item, and id, shuffleMode, repeatMode and
					// currentIndex for the playlist. A missing value or an unknown enum name fails
					// the whole read; the opt fields fall back to null.
					AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
							o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				Playlist p = new Playlist(json.getString("id"), json.optString("title", null), items);
				p.description = json.optString("description", null);
				p.language = json.optString("language", null);
				p.version = json.optString("version", null);
				p.origin = json.optString("origin", null);
				p.className = json.optString("className", null);
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// currentIndex comes back as saved, without a range check against the item count.
				p.currentIndex = json.getInt("currentIndex");
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException is the case where valueOf meets a name its enum does
				// not know.
				throw new IOException("Playlist file is not valid", e);
			} finally {
				parsing = false;
			}
		}

		public void write(Context context, String filename) throws IOException {
			// MODE_PRIVATE replaces any earlier file of the same name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray array = new JSONArray();
				// Needs the playlist passed to the constructor; PlaylistFile() holds none to
				// write.
				for (AudioItem item : playlist.items)
					array.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
				// The save time written here is what open later reads back into timestamp.
				// JSONObject.put with a null value leaves that key out, so null fields read back
				// as null through optString.
				JSONObject o = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("language", playlist.language)
						.put("version", playlist.version).put("origin", playlist.origin)
						.put("className", playlist.className).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
						.put("items", array);
				out.write(o.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
