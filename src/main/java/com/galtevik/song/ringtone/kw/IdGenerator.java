/*
 * Hands out increasing int codes, one per call, shared by the whole process.
 */
package com.galtevik.song.ringtone.kw;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Seeded from the clock, so codes handed out after a process
 * restart differ from the earlier ones.
 */
public class IdGenerator {
	/**
	 * The cast keeps only the low 32 bits of the time, and getAndIncrement wraps silently past
	 * Integer.MAX_VALUE.
	 */
	private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

	public static int next() {
		return counter.getAndIncrement();
	}
}
