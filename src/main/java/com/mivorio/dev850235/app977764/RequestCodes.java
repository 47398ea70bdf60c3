/*
 * Hands out request codes for pending intents from one atomic counter, so callers on different
 * threads never get the same code; the first call returns 1001.
 */
package com.mivorio.dev850235.app977764;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, unique within the process.
 */
final class RequestCodes {
	/** Starts above the screen's fixed activity and permission request codes. */
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	/** A code that no earlier call returned; each is larger than the one before. */
	static int next() {
		return last.incrementAndGet();
	}
}
