/*
 * Starts a configured number of worker threads that share one keyword pool, built from the rows of
 * a configured SQL query. Each worker calls GetKey on the shared pool until it returns null. It
 * passes each row to parse and logs how many rows it handled.
 */
package poseidon.bot;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import poseidon.db.DBSession;
import poseidon.db.ZTStd;

public class Spider implements Runnable {

	static Logger logger = Logger.getLogger(Spider.class.getName());

	KeyWordPool _rp = null;

	String _threadName = null;
	
	PageHelper page = null;

	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		Hashtable<String, String> paraHash = DBSession.getSpiderConfig().getParaHash();
		try {
			KeyWordPool rp = new KeyWordPool(new ZTStd().getVectorBySelect(paraHash.get("keywordSql")));
			// Integer.parseInt throws if threadNum is absent or not numeric. The catch below then
			// logs it and no thread starts.
			int threadNum = Integer.parseInt(paraHash.get("threadNum"));
			for (int i = 1; i <= threadNum; i++) {
				new Thread(new Spider("spider" + i, rp)).start();
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	public Spider(String threadName, KeyWordPool rp) {
		this._rp = rp;
		this._threadName = threadName;
		this.page = new PageHelper();
	}

	public void run() {

		// A worker whose login fails returns before taking any key, so it leaves the pool for the
		// other threads.
		boolean isLogin = login();
		if (!isLogin) {
			logger.error("login false, exit...");
			return;
		}

		Vector v = _rp.GetKey();

		int count = 0;
		// A null from GetKey is the only way out of the loop, so count ends as the number of keys
		// this thread handled.
		while (v != null) {

			count++;

			parse(v);

			v = _rp.GetKey();

		}

		logger.info(this._threadName + " >>>>>>>>>>>>>>>>>>> parse over, total parse " + count + ".");

	}

	public void parse(Vector v) {
		try {
			logger.info(_threadName + " >>>>>>>>>>>>>>>>>>> start to parse " +  v.toString() + "...");

		} catch (Exception e) {
			logger.error(e);
		}
	}

	public boolean login() {
		return true;
	}
}
