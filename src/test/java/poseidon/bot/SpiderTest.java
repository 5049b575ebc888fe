/*
 * Runs three Spider threads over one KeyWordPool made from the keyword table and checks that
 * together they parse every row exactly once.
 */
package poseidon.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

import poseidon.db.ZTStd;

public class SpiderTest {

	@Test
	public void threadsShareThePoolAndParseEachKeyOnce() throws Exception {
		Vector rows = new ZTStd().getVectorBySelect("select * from keyword");
		KeyWordPool pool = new KeyWordPool(rows);
		final Vector parsed = new Vector();
		Thread[] threads = new Thread[3];
		for (int i = 0; i < threads.length; i++) {
			// parse is overridden to collect rows; Vector's synchronized add accepts appends from
			// all three threads.
			threads[i] = new Thread(new Spider("spider" + i, pool) {
				public void parse(Vector v) {
					parsed.add(v);
				}
			});
			threads[i].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		assertEquals(5, parsed.size());
		assertEquals(new HashSet(rows.subList(2, rows.size())), new HashSet(parsed));
		// Once the threads end, the pool is drained.
		assertNull(pool.GetKey());
	}
}
