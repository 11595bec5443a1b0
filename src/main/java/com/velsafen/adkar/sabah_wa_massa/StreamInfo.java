package com.velsafen.adkar.sabah_wa_massa;

/**
 * A Shoutcast server's status, as its /7.html page gives it:
 * "currentlisteners,status,peak,max,unique,bitrate,song title".
 */
final class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String streamName;

	private StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String streamName) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamName = streamName;
	}

	/**
	 * The one instance that stands for "no info".
	 */
	static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads the page's text, markup around it left out. Throws NumberFormatException or
	 * IndexOutOfBoundsException for a page that is not a status line.
	 */
	static StreamInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
				Integer.parseInt(fields[5].trim()), fields.length > 6 ? fields[6].trim() : "");
	}

	String getStreamName() {
		return streamName;
	}
}
