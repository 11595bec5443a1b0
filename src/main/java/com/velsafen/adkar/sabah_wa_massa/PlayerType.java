package com.velsafen.adkar.sabah_wa_massa;

/**
 * How the audio screens play their tracks: streamed by AudioService.
 */
enum PlayerType {
	STREAM
}
