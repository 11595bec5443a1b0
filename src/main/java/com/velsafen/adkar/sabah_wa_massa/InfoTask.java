package com.velsafen.adkar.sabah_wa_massa;

/**
 * A running track-info lookup (StreamInfoTask, AssetTagTask or UrlTagTask) that the screen can
 * cancel.
 */
interface InfoTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
