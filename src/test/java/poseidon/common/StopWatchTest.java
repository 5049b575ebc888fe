/*
 * Checks timing per key in StopWatch and the hours:minutes:seconds format.
 */
package poseidon.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopWatchTest {

	@Test
	public void measuresFromTheLastStartOfEachKey() throws Exception {
		StopWatch.Start("first");
		Thread.sleep(300);
		StopWatch.Start("second");
		long second = StopWatch.Stop("second");
		long first = StopWatch.Stop("first");
		assertTrue(first >= 300);
		// The second key started 300 ms later, so its span is shorter.
		assertTrue(second < first);
		assertEquals(0, StopWatch.Stop("never started"));
	}

	@Test
	public void formatsMillisecondsAsHoursMinutesSeconds() {
		// 876234827 ms is 876234 s: 243 h, 23 min, 54 s; hours may run past two digits.
		assertEquals("243:23:54", CommonFun.formatLongToTimeStr(876234827L));
		assertEquals("01:01:01", CommonFun.formatLongToTimeStr(3661999L));
	}
}
