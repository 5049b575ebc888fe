/*
 * Loads the spider configuration through SpiderDigester and checks each section it exposes: data
 * sources, proxies, mail, the common database and named parameters.
 */
package poseidon.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpiderDigesterTest {

	@Test
	public void readsTheSpiderConfiguration() {
		SpiderDigester sd = new SpiderDigester();
		sd.digester();

		assertEquals(1, sd.getDataSources().size());
		DataSource ds = sd.getDataSources().get(0);
		assertEquals("ztnet", ds.getName());
		assertEquals("org.mariadb.jdbc.Driver", ds.getDriver());
		assertEquals("jdbc:mariadb://localhost:3306/ztnet", ds.getUrl());
		assertEquals("poseidon", ds.getUsername());
		// maxconn and using are kept as the strings read, not as numbers or booleans.
		assertEquals("10", ds.getMaxconn());
		assertEquals("true", ds.getUsing());

		assertEquals(2, sd.getProxys().size());
		Proxy plain = sd.getProxys().get(0);
		assertEquals("localhost", plain.getHost());
		assertEquals("3128", plain.getPort());
		// A proxy with no user gives an empty string, not null.
		assertEquals("", plain.getUser());
		Proxy withUser = sd.getProxys().get(1);
		assertEquals("3129", withUser.getPort());
		assertEquals("spider", withUser.getUser());
		assertEquals("secret", withUser.getPassword());

		assertEquals("localhost", sd.getMail().getSendHostSmtp());
		assertEquals("false", sd.getMail().getUsing());
		assertEquals("ztnet", sd.getCommonDB().getDatabaseName());
		assertEquals("config", sd.getCommonDB().getDbconfigPath());
		// Named parameters are looked up in paraHash, and their values are strings.
		assertEquals("hello spider", sd.getParaHash().get("aaa"));
		assertEquals("3", sd.getParaHash().get("threadNum"));
	}
}
