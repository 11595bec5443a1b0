package com.velsafen.adkar.sabah_wa_massa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes no other PendingIntent of the app uses.
 */
final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
