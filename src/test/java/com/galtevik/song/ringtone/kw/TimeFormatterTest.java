/*
 * Checks that TimeFormatter gives m:ss, drops leftover milliseconds, adds hours with padded
 * minutes from one hour on, and turns negative times into 0:00.
 */
package com.galtevik.song.ringtone.kw;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
	@Test
	public void formatsMinutesAndSecondsThenHours() {
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}

	@Test
	public void negativeTimesGiveZero() {
		assertEquals("0:00", TimeFormatter.format(-1));
	}
}
