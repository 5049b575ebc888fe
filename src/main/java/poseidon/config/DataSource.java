/*
 * Holds one datasource's connection settings, all as strings, filled through the setters and read
 * by the connection manager when it builds pools and opens connections.
 */
package poseidon.config;

public class DataSource {
	String name;
	String driver;
	String url;
	String username;
	String password;
	/**
	 * Parsed as an int only when a pool needs a new connection, so a non-numeric value shows up
	 * then, as a logged failure.
	 */
	String maxconn;
	/**
	 * Only the value true, in any letter case, gives this datasource a pool.
	 */
	String using;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDriver() {
		return driver;
	}
	public void setDriver(String driver) {
		this.driver = driver;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getMaxconn() {
		return maxconn;
	}
	public void setMaxconn(String maxconn) {
		this.maxconn = maxconn;
	}
	public String getUsing() {
		return using;
	}
	public void setUsing(String using) {
		this.using = using;
	}

	public String toString() {
		return "datasource info : [ name = "+name+"  |  driver = "+driver+"  |  url = "+url+"  |  username = "+username+"  |  password = "+password+"  |  maxconn = "+maxconn+"  |  using = "+using+" ]";
	}
}
