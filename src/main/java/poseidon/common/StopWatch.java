/*
 * Keeps named timers in one static map shared by all callers. Start stores the current time under
 * a key and replaces any earlier start. Stop returns the milliseconds since that start, or 0 for a
 * key never started.
 */
package poseidon.common;

import java.util.Date;
import java.util.Hashtable;

public class StopWatch {

	private static Hashtable<String, Date> ht = null;

	public static void Start(String timekey) {

		if (ht == null) {
			ht = new Hashtable<String, Date>();
		}

		if (ht.containsKey(timekey)) {
			ht.remove(timekey);
		}

		ht.put(timekey, new Date());
	}

	/**
	 * Stop leaves the key in place, so repeated Stop calls keep measuring from the same start.
	 */
	public static long Stop(String timekey) {

		if (ht != null && ht.containsKey(timekey)) {
			return new Date().getTime() - ht.get(timekey).getTime();
		} else {
			return 0;
		}
	}

	public static void main(String[] args) {

		try {
			Start("hello");
			Start("hello1");
			Thread.sleep(1000);
			System.out.println(Stop("hello"));
			Thread.sleep(500);
			System.out.println(Stop("hello1"));
			
			System.out.println(CommonFun.formatLongToTimeStr(876234827L));
			System.out.println(CommonFun.formatLongToTimeStr(new Long(876234827L)));
			
		} catch (Exception e) {

		}
	}

}
