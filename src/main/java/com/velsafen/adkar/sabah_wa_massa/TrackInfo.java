package com.velsafen.adkar.sabah_wa_massa;

/**
 * The tags read from a track's file. A missing tag is empty.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	boolean isEmpty() {
		return (title + artist + album + year).length() == 0;
	}
}
