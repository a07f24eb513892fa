/*
 * Checks can_pop_by_this_time on bare actions that set only frequency and last_pop_time. A
 * frequency of 0 means no limit, small values count hours, 24 allows one pop a day, and values
 * above sixty count milliseconds. setCanceled adds a delay on top of any limit.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class BeaconActionTest {
	private static final long HOUR = 3600000;

	private static BeaconAction action(int frequency, long lastPop) {
		BeaconAction a = new BeaconAction();
		a.frequency = frequency;
		a.last_pop_time = lastPop;
		return a;
	}

	@Test
	public void frequencyZeroAlwaysPops() {
		assertTrue(action(0, System.currentTimeMillis()).can_pop_by_this_time());
	}

	@Test
	public void hoursCountWholeHours() {
		long now = System.currentTimeMillis();
		// With frequency 2, a pop 1 hour ago is still inside the window and one 3 hours ago is
		// past it.
		assertFalse(action(2, now - HOUR).can_pop_by_this_time());
		assertTrue(action(2, now - 3 * HOUR).can_pop_by_this_time());
	}

	@Test
	public void dailyPopsOnceADay() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		assertFalse(action(24, System.currentTimeMillis()).can_pop_by_this_time());
		assertTrue(action(24, yesterday.getTimeInMillis()).can_pop_by_this_time());
	}

	@Test
	public void aboveSixtyIsMilliseconds() {
		long now = System.currentTimeMillis();
		assertFalse(action(600000, now - 1000).can_pop_by_this_time());
		// The second last pop lies 601 001 ms back, just over the 600 000 ms limit, while 1000 ms
		// back is well inside it.
		assertTrue(action(600000, now - 600001 - 1000).can_pop_by_this_time());
	}

	@Test
	public void cancelDelaysEveryLimitedFrequency() {
		for (int f : new int[] { 1, 24, 600000 }) {
			BeaconAction a = action(f, 0);
			a.setCanceled();
			assertFalse(a.can_pop_by_this_time());
			a.temp_delay_time -= a.DEFAULT_DELAY_TIME + 1000;
			assertTrue(a.can_pop_by_this_time());
		}
	}
}
