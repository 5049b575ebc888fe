/*
 * Builds and caches one Hibernate SessionFactory for the whole process and hands out sessions from
 * it. Connection settings come from a key=value string in dbconfig.xml. That file is found through
 * a databaseName/dbconfigPath pair read from an XML under the working directory or, failing that,
 * from the SpiderDigester common-DB settings. A JDBC test connection is made first, and if it
 * fails the same lookup is repeated against dbconfig_mirr.xml. When no usable settings are found,
 * the factory is built from the Hibernate XML file alone. All state is static, so the call that
 * first builds the factory fixes the configuration for every later call.
 */
package poseidon.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import poseidon.common.CommonFun;
import poseidon.config.SpiderDigester;

public class DBSession
{
	protected static Logger    logger          	= Logger.getLogger(DBSession.class);
	/**
	 * Built by the first getSession call that succeeds and reused afterwards; while it is
	 * non-null, the cfgfilefullpath argument of later calls has no effect.
	 */
	private static SessionFactory sessionFactory 	= null;
	private static SpiderDigester spiderConfig		= null;
	
	/**
	 * Parses the spider configuration once through digester() and caches it, so later calls return
	 * the same instance.
	 */
	public static SpiderDigester getSpiderConfig() {
		if ( spiderConfig == null ) {
			spiderConfig = new SpiderDigester();
			spiderConfig.digester();
		}
		return spiderConfig;
	}
	public static Session getSession() {
		// Looks first in <user.dir>/config, then in <user.dir> itself. If neither
		// hibernate.cfg.xml exists, the path becomes null and getSession(String) uses Hibernate's
		// no-argument configure(), which reads hibernate.cfg.xml from the classpath.
		String sPath	=	System.getProperty("user.dir")+File.separator + "config" + File.separator + "hibernate.cfg.xml";	
		 if ( !(new File(sPath).exists()) ) {
			 sPath	=	System.getProperty("user.dir")+File.separator + "hibernate.cfg.xml";
			 if ( !(new File(sPath).exists()) ) {
				 sPath = null;
			 }
		 }
		return DBSession.getSession(sPath);
	}
	
	/**
	 * Returns a new Session from the cached factory, or null if building the factory or opening
	 * the session throws; the error is both printed and logged.
	 */
	public static Session getSession(String cfgfilefullpath)
	{
		try
		{
			if (sessionFactory == null) 
			{				
				Configuration oConfig = new Configuration();
				// 从配置文件中取得数据库连接信息				
				Properties properties = DBSession.getUniCfgInfo();				
				// Non-null properties carry the connection settings derived from dbconfig.xml and
				// are handed to the configuration after the XML file is read. Null means the
				// Hibernate XML alone supplies the connection.
				if (properties != null) 
				{
					if ( cfgfilefullpath == null )
						 sessionFactory = oConfig.configure().setProperties(properties).buildSessionFactory();
					else 
						 sessionFactory = oConfig.configure(new File(cfgfilefullpath)).setProperties(properties).buildSessionFactory();
 
				}
				else {
					if ( cfgfilefullpath == null )
						sessionFactory = oConfig.configure().buildSessionFactory();
					else 
						sessionFactory = oConfig.configure(new File(cfgfilefullpath)).buildSessionFactory();
				}
				oConfig = null;
			} 
			return sessionFactory.openSession();
		}
		catch ( Exception e ) {
			e.printStackTrace();
			logger.error(e.toString());
			return null;
		}					
	}
	/**
	 * Returns Hibernate connection properties, or null when no name/path pair is configured,
	 * dbconfig.xml has no entry, or neither the primary nor the mirror settings pass ConnectTest.
	 * Any exception, such as a key missing from the parsed entry, is logged and also yields null,
	 * because properties is only assigned after every lookup has succeeded.
	 */
	public static Properties getUniCfgInfo() {
		Properties properties	= null;
		try{
			String configPath 	= null;
			String dbName		= null;
			String[] namePath	= DBSession.getPropertyFromCfg();
			
			// Names from the working-directory XML take precedence over SpiderDigester; index 0 is
			// the database name and index 1 the dbconfig directory.
			if ( namePath != null ) {
				configPath	= namePath[1];
				dbName		= namePath[0];
			}
			else{
				if ( getSpiderConfig().getCommonDB() != null ) {
					configPath	= getSpiderConfig().getCommonDB().getDbconfigPath();
					dbName		= getSpiderConfig().getCommonDB().getDatabaseName();					
				}
				else return null;
			}			
			// Null when the XML holds a databaseName element but no dbconfigPath element.
			if ( configPath == null ) {
				return null;
			}
			Hashtable dbProperty 	= DBSession.getDBConnectionStr(dbName,configPath);
			if ( dbProperty == null ) {
				return null;
			}
			String url				= dbProperty.get("url").toString();
			Object databaseName 	= dbProperty.get("databaseName");
			if ( databaseName != null && !databaseName.toString().equals("")) {
				url += ";databaseName=" + databaseName.toString();
			}
			Object instance			= dbProperty.get("instance");
			if ( instance != null && !instance.toString().equals("")) {
				url += ";instance=" + instance.toString();
			}
			String driverClassName 	= dbProperty.get("drivers").toString();
			String user				= dbProperty.get("user").toString();
			String password			= dbProperty.get("password").toString();
			
			//测试数据库是连接是否正常，不正常，则从镜像库中取配置信息
			boolean bret			= DBSession.ConnectTest(driverClassName,url,user,password);
			if ( !bret ) {
				// If dbconfig_mirr.xml is missing or lacks the entry, dbProperty is null, the next
				// get call throws, and the catch below leaves properties null.
				dbProperty 	= DBSession.getMirrDBConnectionStr(dbName,configPath);
				url				= dbProperty.get("url").toString();
				databaseName 	= dbProperty.get("databaseName");
				if ( databaseName != null && !databaseName.toString().equals("")) {
					url += ";databaseName=" + databaseName.toString();
				}
				instance		= dbProperty.get("instance");
				if ( instance != null && !instance.toString().equals("")) {
					url += ";instance=" + instance.toString();					
				}
				driverClassName = dbProperty.get("drivers").toString();
				user			= dbProperty.get("user").toString();
				password		= dbProperty.get("password").toString();
				bret			= DBSession.ConnectTest(driverClassName,url,user,password);
				if ( !bret ) {
					return null;
				}
			}
			int max					= 1000000;
			properties 				= new Properties();
			// The dialect is fixed to SQL Server whatever driver class the entry names, and the
			// pool size is set to 1000000.
			properties.setProperty("hibernate.dialect", "org.hibernate.dialect.SQLServerDialect");			
			properties.setProperty("hibernate.connection.driver_class",driverClassName);
			properties.setProperty("hibernate.connection.url", url);
			properties.setProperty("hibernate.connection.username", user);
			properties.setProperty("hibernate.connection.password", password);		
			properties.setProperty("hibernate.connection.pool_size", max+"");		
		}
		catch(Exception e){
			logger.error("config \"dbconfigPath\" and \"databaseName\" find error is ["+e.getMessage()+"]" +
					", will user local hibernate.cfg.xml as conection string.");
		}		
		return properties;		
	}
	/**
	 * 从配置文件dbconfig.xml中获取连接信息
	 * @param dbName		连接字符串在dbconfig中的名称
	 * @param configPath	dbconfig.xml的路径
	 */
	public static Hashtable getDBConnectionStr(String dbName,String configPath)
	{			
		// Entries are ';'-separated name=value pairs; for example, url=jdbc:...;user=sa;password=x
		// gives three keys. A segment without '=' (including an empty one between two ';') makes
		// paraArray[1] throw, and null is returned. Text after a second '=' in a segment is
		// dropped, and a repeated key keeps its last value.
		try{
			boolean isExistConfigFile = new File(configPath + File.separator +"dbconfig.xml").exists();
			if ( !isExistConfigFile )
				return null;
			
			Hashtable dbProperty 	= new Hashtable();
			String xmlContent		= CommonFun.ReadFile(configPath + File.separator + "dbconfig.xml");
			String connectStr		= CommonFun.GetStrFromPatter(xmlContent,"<property name=\""+dbName+"\">(.*?)</property>",1);
			// Null from the pattern lookup means dbconfig.xml has no property element for dbName.
			if ( connectStr	== null ){
				return null;
			}		
			String[] paraNameValueArray	=	connectStr.split(";");
			for (int i=0;i<paraNameValueArray.length;i++) {
				String[] paraArray	= paraNameValueArray[i].split("=");
				dbProperty.put(paraArray[0] , paraArray[1]);
			}
			return dbProperty;
		}
		catch(Exception e){
			logger.error(e);
			return null;
		}
	}

	/**
	 * 从配置文件dbconfig_mirr.xml中获取连接信息
	 * @param dbName		连接字符串在dbconfig中的名称
	 * @param configPath	dbconfig.xml的路径
	 */
	public static Hashtable getMirrDBConnectionStr(String dbName,String configPath)
	{			
		// Same parsing rules and null results as getDBConnectionStr, applied to dbconfig_mirr.xml
		// in the same directory.
		try{
			boolean isExistMirrConfigFile = new File(configPath + File.separator +"dbconfig_mirr.xml").exists();
			if ( !isExistMirrConfigFile )
				return null;
			
			Hashtable dbProperty 	= new Hashtable();
			String xmlContent		= CommonFun.ReadFile(configPath + File.separator + "dbconfig_mirr.xml");
			String connectStr		= CommonFun.GetStrFromPatter(xmlContent,"<property name=\""+dbName+"\">(.*?)</property>",1);
			if ( connectStr	== null ){
				return null;
			}		
			String[] paraNameValueArray	=	connectStr.split(";");
			for (int i=0;i<paraNameValueArray.length;i++) {
				String[] paraArray	= paraNameValueArray[i].split("=");
				dbProperty.put(paraArray[0] , paraArray[1]);
			}
			return dbProperty;
		}
		catch(Exception e){
			logger.error(e);
			return null;
		}
	}
	
	/**
	 * Returns {databaseName, dbconfigPath} from the first existing file, in the order
	 * spider.cfg.xml, config.xml, spider.xml, SpiderConfig.xml. Returns null if no file exists,
	 * the name is missing or empty, or reading throws. The path element is optional and may come
	 * back as null.
	 */
	public static String[] getPropertyFromCfg() {
		try{
			String configFilePath		= System.getProperty("user.dir")+CommonFun.SYS_SEPARATOR+"config"+File.separator+"config.xml";	
			boolean bCfg 				= (new File(configFilePath)).exists();
			
			String spiderConfigPath		= System.getProperty("user.dir")+File.separator+"config"+File.separator+"spider.xml";		
			boolean bSpdr 				= (new File(spiderConfigPath)).exists();
			
			String spiderConfigPath1	= System.getProperty("user.dir")+File.separator+"config"+File.separator+"SpiderConfig.xml";		
			boolean bSpdr1 				= (new File(spiderConfigPath1)).exists();
			
			String spiderConfigPath2	= System.getProperty("user.dir")+File.separator+"config"+File.separator+"spider.cfg.xml";		
			boolean bSpdr2 				= (new File(spiderConfigPath2)).exists();
			
			String xmlContent			= "";
			if(bSpdr2){
				xmlContent				= CommonFun.ReadFile(spiderConfigPath2);
			}
			else if(bCfg){
				xmlContent				= CommonFun.ReadFile(configFilePath);
			}
			else if(bSpdr){
				xmlContent				= CommonFun.ReadFile(spiderConfigPath);
			}
			else if(bSpdr1){
				xmlContent				= CommonFun.ReadFile(spiderConfigPath1);
			}
			else{
				logger.warn("Not found \"config.xml\" and \"spider.xml\" and \"SpiderConfig.xml\" and \"spider.cfg.xml\"");
				return null;
			}
			
			String dbName		= CommonFun.GetStrFromPatter(xmlContent,"<databaseName>(.*?)</databaseName>",1);
			if ( dbName  == null  || dbName.equals("") ) {
				logger.warn("Not found database name in \"config.xml\" or \"spider.xml\" or \"SpiderConfig.xml\" or \"spider.cfg.xml\", \n" +
						"please add \"<databaseName>database name</databaseName>\" and " +
						" \"<dbconfigPath>the path of dbconfig.xml</dbconfigPath>\" in config.xml or spider.xml or \"SpiderConfig.xml\" or \"spider.cfg.xml\". \n");
				return null;
			}
			String cfgPath 		= CommonFun.GetStrFromPatter(xmlContent,"<dbconfigPath>(.*?)</dbconfigPath>",1);
			return new String[]{dbName,cfgPath};
		}
		catch(Exception e){
			logger.error(e);
			return null;
		}
	}
	/**
	 * Loads the driver class reflectively, opens one JDBC connection and closes it at once.
	 * Returns true only when that succeeds; any exception gives false. The password is left out of
	 * the log line.
	 */
	public static boolean ConnectTest(String driver,String url,String user,String password)
	{
		logger.info("driver="+driver+" | url="+url+" | user="+user);
		Connection con 	=	null;
		try	{
				Class.forName(driver).newInstance();
				con = DriverManager.getConnection(url, user,password);
				if ( con == null)
					return false;
				else{
					con.close();
				}
				return true;
		}
		catch(Exception e){
			logger.error(e.fillInStackTrace());
			return false;
		}
	}
	
	/**
	 * Closes the shared factory if it has been built.
	 */
	public static void close(){
		if(sessionFactory!=null)
			sessionFactory.close();
	}

	/**
	 * Manual check: configures log4j from a path relative to the working directory, then reports
	 * when no session could be obtained.
	 */
	public static void main(String[] args) {
		PropertyConfigurator.configure("config/log4j.properties");
		Session session = DBSession.getSession();
		if(session==null){
			System.out.println("session is null");
		}
	}
}
