/*
 * Splits a colon-separated proxy line of the form host:port, optionally followed by :user and
 * :password, into fields. User and password stay empty strings when absent.
 */
package poseidon.config;

public class Proxy {
	String host;
	String port;
	String user = "";
	String password = "";
	
	public Proxy(String proxyline) {
		// A line without a colon throws ArrayIndexOutOfBoundsException when reading the port. For
		// example, "h:80:u" gives user "u" and an empty password.
		this.host = proxyline.split(":")[0];
		this.port = proxyline.split(":")[1];
		if (proxyline.split(":").length > 2) {
			this.user = proxyline.split(":")[2];
		}
		if (proxyline.split(":").length > 3) {
			this.password = proxyline.split(":")[3];
		}
	}
	
	public String getHost() {
		return host;
	}
	public String getPassword() {
		return password;
	}
	public String getPort() {
		return port;
	}
	public String getUser() {
		return user;
	}
	
	public String toString() {
		return "proxy info : [ host="+host+"  |  port="+port+"  |  user="+user+" |  password="+password+" ]";
	}
}
