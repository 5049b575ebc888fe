/*
 * Holds the common database name and config path taken from the spider config, with a toString
 * used when the whole config is logged.
 */
package poseidon.config;

public class CommonDB {

	String databaseName;
	String dbconfigPath;
	public String getDatabaseName() {
		return databaseName;
	}
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	public String getDbconfigPath() {
		return dbconfigPath;
	}
	public void setDbconfigPath(String dbconfigPath) {
		this.dbconfigPath = dbconfigPath;
	}
	
	public String toString(){
		return "Common database config info :  [ databaseName = "+databaseName+" | dbconfigPath = "+dbconfigPath+" ]";
	}
}
