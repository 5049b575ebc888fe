/*
 * Reads config/spider.cfg.xml, or a given path, with Commons Digester into data sources, proxies,
 * mail settings, common database settings and a name/value parameter map. digester pushes this
 * object as the root and registers call-method rules whose arguments come from child element
 * bodies. As each matching element closes, the add methods fill the containers that were created
 * just before parsing. Parse errors are printed, not thrown. toString renders everything for
 * logging.
 */
package poseidon.config;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.SAXException;

public class SpiderDigester {
	
	static Logger logger = Logger.getLogger(SpiderDigester.class.getName());

	private Vector<DataSource> dataSources;

	private Vector<Proxy> proxys;
	
	private Mail mail;

	private CommonDB commonDB;

	private Hashtable<String, String> paraHash;

	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");		
		SpiderDigester sd = new SpiderDigester();
		sd.digester();

		logger.info(sd.toString());
		
		// Throws NullPointerException when the file defines no parameter named aaa.
		logger.info(sd.getParaHash().get("aaa").toString());
	}

	public void digester() {
		this.digester("config/spider.cfg.xml");
	}

	public void digester(String filepath) {

		Digester digester = new Digester();

		// The pushed object is the target of every addCallMethod rule below, so the add methods
		// run on this instance.
		digester.push(this);

		// Each container is replaced before its rules are registered, so calling digester again
		// discards earlier results instead of appending to them.
		this.setDataSources(new Vector<DataSource>());
		// The seven call params fill addDataSource's arguments by index, in the order name,
		// driver, url, username, password, maxconn, using.
		digester.addCallMethod("spider/datasources/datasource", "addDataSource", 7);
		digester.addCallParam("spider/datasources/datasource/name", 0);
		digester.addCallParam("spider/datasources/datasource/driver", 1);
		digester.addCallParam("spider/datasources/datasource/url", 2);
		digester.addCallParam("spider/datasources/datasource/username", 3);
		digester.addCallParam("spider/datasources/datasource/password", 4);
		digester.addCallParam("spider/datasources/datasource/maxconn", 5);
		digester.addCallParam("spider/datasources/datasource/using", 6);
		
		this.setProxys(new Vector<Proxy>());
		// Param index 0 on the proxy element itself takes that element's own body text, such as
		// host:port, as the whole proxy line.
		digester.addCallMethod("spider/proxys/proxy", "addProxy", 1);
		digester.addCallParam("spider/proxys/proxy", 0);
		
		this.setMail(new Mail());
		// There is one Mail object, and each spider/mail element overwrites its fields, so the
		// last such element wins. The same holds for commondb.
		digester.addCallMethod("spider/mail", "addMail", 5);
		digester.addCallParam("spider/mail/receiveAddressList", 0);
		digester.addCallParam("spider/mail/sendAddress", 1);
		digester.addCallParam("spider/mail/sendPassword", 2);
		digester.addCallParam("spider/mail/sendHostSmtp", 3);
		digester.addCallParam("spider/mail/using", 4);
		
		this.setCommonDB(new CommonDB());
		digester.addCallMethod("spider/commondb", "addCommonDB", 2);
		digester.addCallParam("spider/commondb/databaseName", 0);
		digester.addCallParam("spider/commondb/dbconfigPath", 1);

		this.setParaHash(new Hashtable<String, String>());
		// Parameters go into a Hashtable, so a repeated name keeps its last value. Hashtable.put
		// rejects a null name or value.
		digester.addCallMethod("spider/parameters/parameter", "addParameter", 2);
		digester.addCallParam("spider/parameters/parameter/name", 0);
		digester.addCallParam("spider/parameters/parameter/value", 1);

		try {
			// IOException and SAXException are only printed. The fields keep whatever was filled
			// before the failure.
			digester.parse(new File(filepath));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}

	public void addDataSource(String name, String driver, String url, String username, String password, String maxconn,
			String using) {
		DataSource dataSource = new DataSource();
		dataSource.setName(name);
		dataSource.setDriver(driver);
		dataSource.setUrl(url);
		dataSource.setUsername(username);
		dataSource.setPassword(password);
		dataSource.setMaxconn(maxconn);
		dataSource.setUsing(using);
		this.getDataSources().add(dataSource);
	}
	
	public void addProxy(String proxyline) {
		this.getProxys().add(new Proxy(proxyline));
	}

	public void addMail(String receiveAddressList, String sendAddress, String sendPassword, String sendHostSmtp, String using) {
		mail.setReceiveAddressList(receiveAddressList);
		mail.setSendAddress(sendAddress);
		mail.setSendHostSmtp(sendHostSmtp);
		mail.setSendPassword(sendPassword);
		mail.setUsing(using);
	}
	
	public void addCommonDB(String databaseName, String dbconfigPath) {
		commonDB.setDatabaseName(databaseName);
		commonDB.setDbconfigPath(dbconfigPath);
	}

	public void addParameter(String paraName, String paraValue) {
		paraHash.put(paraName, paraValue);
	}

	public Vector<DataSource> getDataSources() {
		return dataSources;
	}

	public void setDataSources(Vector<DataSource> dataSources) {
		this.dataSources = dataSources;
	}
	
	/**
	 * Sections are separated by blank lines, and null collections or objects are skipped.
	 * Parameters appear in Hashtable enumeration order, which is not file order.
	 */
	public String toString() {
		String newline = System.getProperty("line.separator");
		StringBuffer buff = new StringBuffer();
		buff.append("------- spider.cfg.xml file info print --------");
		buff.append(newline);
		
		if (this.getDataSources() != null) {
			for (DataSource ds : this.getDataSources()) {
				buff.append(newline).append(ds);
			}
		}
		buff.append(newline);
		
		if (this.getProxys() != null) {
			for (Proxy p : this.getProxys()) {
				buff.append(newline).append(p);
			}
		}
		buff.append(newline);
		
		Mail mail = this.getMail();
		if (mail != null) {
			buff.append(newline).append(mail);
		}
		buff.append(newline);
		
		CommonDB cdb = this.getCommonDB();
		if (cdb != null) {
			buff.append(newline).append(cdb);
		}
		buff.append(newline);
		
		Hashtable ht = this.getParaHash();
		if (ht != null) {
			for (Enumeration it = ht.keys(); it.hasMoreElements();) {
				String key = it.nextElement().toString();
				buff.append(newline).append("parameter info : [ "+key+" = "+ht.get(key)+" ]");
			}
		}
		
		
		return buff.toString();
	}

	public CommonDB getCommonDB() {
		return commonDB;
	}

	public void setCommonDB(CommonDB commonDB) {
		this.commonDB = commonDB;
	}

	public Mail getMail() {
		return mail;
	}

	public void setMail(Mail mail) {
		this.mail = mail;
	}

	public Vector<Proxy> getProxys() {
		return proxys;
	}

	public void setProxys(Vector<Proxy> proxys) {
		this.proxys = proxys;
	}

	public Hashtable<String, String> getParaHash() {
		return paraHash;
	}

	public void setParaHash(Hashtable<String, String> paraHash) {
		this.paraHash = paraHash;
	}

}
