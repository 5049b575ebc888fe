/*
 * Tests the Hibernate helpers: DBSession opens its session factory from a test configuration,
 * DBAccess saves, finds, updates and deletes a Person, failed reads answer null while failed
 * writes throw, and DBSession reads connection settings from dbconfig files, falling back to the
 * mirror file. ZTStd creates the table before the factory opens, and the table is dropped after
 * the factory closes.
 */
package poseidon.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBSessionTest {

	/**
	 * Entity with public fields, expected to be mapped onto person_test by hibernate.test.cfg.xml.
	 */
	public static class Person {
		public Integer id;
		public String name;
	}

	static ZTStd zt = new ZTStd();

	@BeforeClass
	public static void openSessionFactoryWithTheMapping() throws Exception {
		zt.getResultByUpdate("drop table if exists person_test");
		zt.getResultByUpdate("create table person_test (ID int primary key, NAME nvarchar(50))");
		String cfg = new File(DBSessionTest.class.getResource("hibernate.test.cfg.xml").toURI()).getPath();
		// Opening a session builds the factory from the test configuration; the session itself is
		// not needed, so it is closed at once.
		DBSession.getSession(cfg).close();
	}

	@AfterClass
	public static void dropTable() throws Exception {
		// The factory is closed before its table is dropped.
		DBSession.close();
		zt.getResultByUpdate("drop table person_test");
	}

	@Test
	public void savesFindsUpdatesAndDeletesAnEntity() {
		Person p = new Person();
		p.id = 1;
		p.name = "Zhang San";
		DBAccess.save(p);

		Person found = (Person) DBAccess.GetObjByValue(Person.class, "name", "Zhang San");
		assertEquals(Integer.valueOf(1), found.id);
		// A value with no match gives null rather than throwing.
		assertNull(DBAccess.GetObjByValue(Person.class, "name", "nobody"));

		found.name = "Li Si";
		DBAccess.update(found);
		assertEquals("Li Si", ((Person) DBAccess.GetObjByID(Person.class, 1, 1)).name);

		DBAccess.delete(found);
		assertNull(DBAccess.GetObjByID(Person.class, 1, 1));
	}

	@Test
	public void failedReadsAnswerNullAndFailedWritesThrow() {
		assertNull(DBAccess.GetObjByValue(Person.class, "noSuchProperty", "x"));
		assertNull(DBAccess.GetMaxIDObj("NoSuchClass", "id"));
		assertNull(DBAccess.GetObjListByHql("from NoSuchClass"));
		// An id of the wrong type, a string against an integer key, also answers null.
		assertNull(DBAccess.GetObjByID(Person.class, "2", 1));

		final Person p = new Person();
		p.id = 2;
		p.name = "Wang Wu";
		DBAccess.create(p);
		// Creating the same id twice breaks the primary key.
		assertThrows(HibernateException.class, () -> DBAccess.create(p));
		// This name is longer than fifty characters, so it does not fit NAME nvarchar(50).
		p.name = "a name longer than the fifty characters that the column can hold";
		assertThrows(HibernateException.class, () -> DBAccess.save(p));
		p.id = 99;
		// No row has id 99, so the update matches nothing and throws.
		assertThrows(HibernateException.class, () -> DBAccess.update(p));
	}

	@Test
	public void parsesDbconfig() {
		Hashtable dbProperty = DBSession.getDBConnectionStr("ztnet", "config");
		assertEquals("org.mariadb.jdbc.Driver", dbProperty.get("drivers"));
		assertEquals("jdbc:mariadb://localhost:3306/ztnet", dbProperty.get("url"));
		assertEquals("poseidon", dbProperty.get("user"));
		assertEquals("poseidon", dbProperty.get("password"));
		// An unknown database name gives null.
		assertNull(DBSession.getDBConnectionStr("no such database", "config"));
	}

	@Test
	public void usesTheMirrorWhenTheMainConnectionFails() throws Exception {
		// Builds a throwaway working directory in which config/spider.cfg.xml names ztnet and
		// points dbconfigPath at the directory itself; there dbconfig.xml holds a wrong password
		// and dbconfig_mirr.xml the right one.
		File dir = Files.createTempDirectory("poseidon").toFile();
		new File(dir, "config").mkdir();
		String property = "<property name=\"ztnet\">drivers=org.mariadb.jdbc.Driver;url=jdbc:mariadb://localhost:3306/ztnet;user=poseidon;password=";
		Files.write(new File(dir, "config/spider.cfg.xml").toPath(), ("<spider><commondb><databaseName>ztnet</databaseName><dbconfigPath>"
				+ dir.getPath() + "</dbconfigPath></commondb></spider>").getBytes());
		Files.write(new File(dir, "dbconfig.xml").toPath(), (property + "wrong</property>").getBytes());
		Files.write(new File(dir, "dbconfig_mirr.xml").toPath(), (property + "poseidon</property>").getBytes());
		String userDir = System.getProperty("user.dir");
		try {
			// getUniCfgInfo is expected to find its configuration through user.dir, so user.dir
			// points at the temp directory and is restored in finally for later tests.
			System.setProperty("user.dir", dir.getPath());
			Properties properties = DBSession.getUniCfgInfo();
			assertNotNull(properties);
			// The connection from the main file fails, so the properties carry the password from
			// the mirror file.
			assertEquals("poseidon", properties.getProperty("hibernate.connection.password"));
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
