/*
 * Wraps one shared commons-httpclient client to fetch pages and submit forms, keeping the bytes of
 * each response in the body field for the getBody accessors. Extra request headers registered with
 * setHeader are copied onto most GET and POST requests just before they run. Cookies, credentials,
 * proxy settings and timeouts live in the client, so they carry across calls. The GET variants
 * differ in how they treat redirects, referers and decoding, while four POST variants share a
 * block that follows one redirect with a GET and overwrites body with its response. Retry helpers
 * near the end repeat a GET until it counts as a success or an attempt limit is reached.
 */
package poseidon.bot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class PageHelper {
	static Logger logger = Logger.getLogger(PageHelper.class.getName());

	/**
	 * A single client is shared by every request, so its cookie state, credentials, proxy and
	 * connection settings persist from one call to the next.
	 */
	protected HttpClient client = new HttpClient();
	/**
	 * Bytes of the most recent response; each request method overwrites it, and it stays null
	 * until the first request runs, so the getBody methods need a request first.
	 */
	protected byte[] body;
	/**
	 * Record of the last value given to setTimeout, in milliseconds; only the setters push a value
	 * to the connection manager.
	 */
	protected int timeout = 5000;
	protected int sotimeout = 60000;
	public final static String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
	/**
	 * Extra request headers, name to value, copied onto requests by the private setHeader
	 * overloads; as a Hashtable it rejects a null name or value with a NullPointerException.
	 */
	protected Hashtable headerHash = new Hashtable();
	/**
	 * Raw Location header value of the last redirect followed by get, or null when that call saw
	 * no redirect; no other method sets it.
	 */
	protected String location = null;
	public final static String PATTERN_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss zzz";
	public static final String PATTERN_MYCONF = "EEE, dd MMM yyyy HH:mm:ss";
	public static final String PATTERN_ASCTIME = "EEE MMM d HH:mm:ss yyyy";
	/**
	 * Date formats handed to each request as http.dateparser.patterns, which httpclient uses to
	 * parse date values in responses such as cookie expiry.
	 */
	private static final Collection DEFAULT_PATTERNS = Arrays.asList(new String[] {
			PATTERN_ASCTIME, PATTERN_RFC1036, PATTERN_RFC1123, PATTERN_MYCONF });

	/**
	 * put replaces any earlier value stored under the same name, so the table holds one value per
	 * header name.
	 */
	public void setHeader(String name, String value) {
		if (headerHash.contains(name))
			headerHash.remove(name);
		headerHash.put(name, value);
	}

	/**
	 * Empties the whole header table at once, whatever arguments are given.
	 */
	public void clearHeader(String name, String value) {
		headerHash.clear();
	}

	/**
	 * Returns a new helper with its own client, so no headers, cookies, credentials, proxy or body
	 * carry over from this one.
	 */
	PageHelper copy() {
		return (new PageHelper());
	}

	/**
	 * Decodes body with the platform's default charset; use getBody(enc) when the page's charset
	 * is known.
	 */
	public String getBody() {
		return (new String(body));
	}

	public String getLocation() {
		return (location);
	}

	/**
	 * Hands out the internal array itself, so changes made by the caller show up in later getBody
	 * calls.
	 */
	public byte[] getBodyBytes() {
		return (body);
	}

	/**
	 * Throws UnsupportedEncodingException when enc names no charset the JVM supports.
	 */
	public String getBody(String enc) throws UnsupportedEncodingException {
		return (new String(body, enc));
	}

	public HttpClient getHttpClient() {
		return (client);
	}
	public void setProxy(String host, int port) {
		client.getHostConfiguration().setProxy(host, port);
	}
	public void setCookiePolicy(String cookietype) {
		client.getParams().setCookiePolicy(cookietype);
	}
	/**
	 * Returns the value of the first cookie whose name=value text starts with name, taking the
	 * piece between the first and second '='; for a cookie sid=abc and name sid it returns abc.
	 * Because the match is on a prefix, sid also matches sidx. Returns null when nothing matches,
	 * and prints each cookie it checks to standard output.
	 */
	public String getCookieStr(String name) {		
		Cookie[] cookies = client.getState().getCookies();	  	    
		for (int i = 0; i < cookies.length; i++) {
			String cookiestr = cookies[i].toString();
			System.out.println(cookiestr);
			if (cookiestr.startsWith(name)) {
				return cookiestr.split("=")[1];
			}
		}
		return null;
	}
	
	public void printCookie(){
		Cookie[] cookies = client.getState().getCookies();	  	    
		for (int i = 0; i < cookies.length; i++) {
			String cookiestr = cookies[i].toString();
			System.out.println(cookiestr);				
		}	
	}

	/**
	 * An AuthScope with null host, port -1 and null realm and scheme matches any proxy, so these
	 * credentials answer every proxy challenge.
	 */
	public void setProxy(String host, int port, String user, String password) {
		client.getHostConfiguration().setProxy(host, port);
		client.getState().setProxyCredentials(
				new AuthScope(null, -1, null, null),
				new UsernamePasswordCredentials(user, password));
	}

	public void setParameter(String paraname, String paravalue) {
		client.getParams().setParameter(paraname, paravalue);
	}

	/**
	 * Any exception while reading the parameter is logged and turned into null, so null means
	 * either unset or failed.
	 */
	public Object getParameter(String paraname) {
		try {
			return client.getParams().getParameter(paraname);
		} catch (Exception e) {
            logger.error(e);
			return null;
		}
	}

	/**
	 * Each table header replaces a request header of the same name, so table entries win over
	 * headers set earlier, such as a Referer; Hashtable order decides which header is added first.
	 */
	private void setHeader(GetMethod get) {
		Enumeration e = headerHash.keys();
		while (e.hasMoreElements()) {
			String name = e.nextElement().toString();
			String value = headerHash.get(name).toString();
			get.removeRequestHeader(name);
			get.addRequestHeader(name, value);
		}
	}

	/**
	 * Same as the GET overload: removing first lets a table entry replace a header already set on
	 * the request, such as Referer or User-Agent.
	 */
	private void setHeader(PostMethod post) {
		Enumeration e = headerHash.keys();
		while (e.hasMoreElements()) {
			String name = e.nextElement().toString();
			String value = headerHash.get(name).toString();
			post.removeRequestHeader(name);
			post.addRequestHeader(name, value);
		}
	}

	/**
	 * Fetches with httpclient's default GET redirect following; the status is only logged, so
	 * error pages also land in body.
	 */
	public void doGet(String requestedURL) throws IOException {
		GetMethod get = new GetMethod(requestedURL);
		if (headerHash.size() > 0) {
			setHeader(get);
		}
		try {
			get.getParams().setParameter("http.dateparser.patterns",
					DEFAULT_PATTERNS);
			int iGetResultCode = client.executeMethod(get);
			logger.info("GetGetReturnCode=" + iGetResultCode);
			body = get.getResponseBody();
		} finally {
			// Releasing in finally returns the connection to the manager even when reading the
			// body throws.
			get.releaseConnection();
		}
	}

	/**
	 * Turns off automatic redirects and, when followRedirects is true, follows at most one 302 by
	 * hand; any other status, or a second redirect, leaves that response's body in body.
	 */
	public void doGet(String requestedURL, boolean followRedirects)
			throws IOException {
		GetMethod get = new GetMethod(requestedURL);
		if (headerHash.size() > 0) {
			setHeader(get);
		}
		try {
			get.getParams().setParameter("http.dateparser.patterns",
					DEFAULT_PATTERNS);
			get.setFollowRedirects(false);
			int iGetResultCode = client.executeMethod(get);
			logger.info("GetGetReturnCode=" + iGetResultCode);
			if (followRedirects && iGetResultCode == HttpStatus.SC_MOVED_TEMPORARILY
					&& get.getResponseHeader("location") != null) {
				Header locationHeader = get.getResponseHeader("location");
				// The Location value is resolved against the first request's URI, so relative
				// targets work; the second request carries no table headers.
				get = new GetMethod(new URI(get.getURI(), locationHeader.getValue(), true).toString());
				iGetResultCode = client.executeMethod(get);
				logger.info("GetGetReturnCode=" + iGetResultCode);
			}
			body = get.getResponseBody();
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Fetches without the header table, sending only an optional Referer, and follows up to three
	 * 302 redirects by hand while recording each target in location.
	 */
	public void get(String req, String ref) throws IOException {
		location = null;
		GetMethod get = new GetMethod(req);
		if (ref != null) {
			get.setRequestHeader("Referer", ref);
		}
		try {
			get.getParams().setParameter("http.dateparser.patterns",
					DEFAULT_PATTERNS);
			get.setFollowRedirects(false);
			int iGetResultCode = client.executeMethod(get);
			logger.info("GetGetReturnCode=" + iGetResultCode);
            // count tracks redirects followed: hops one to three are taken, and a fourth 302 makes
            // ++count reach 4, which empties body and returns with location still holding the
            // third target.
            int count=0;

			while (iGetResultCode == HttpStatus.SC_MOVED_TEMPORARILY
					&& get.getResponseHeader("location") != null) {
                if (++count>3) {
                    logger.error("CircularRedirect Error");
                    body =new byte[0];
                    return;
                }
                Header locationHeader = get.getResponseHeader("location");
				// location keeps the raw header value, not the resolved URL built on the next
				// line.
				location = locationHeader.getValue();
				get = new GetMethod(new URI(get.getURI(), location, true).toString());
				// Each new method must disable redirects again, since a fresh GetMethod follows
				// them itself and the loop would never see the 302.
				get.setFollowRedirects(false);
				iGetResultCode = client.executeMethod(get);
				logger.info("GetGetReturnCode=" + iGetResultCode);
			}
			body = get.getResponseBody();
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Same request as doGet(String), but returns the final status code so callers can tell a 200
	 * from an error page.
	 */
	public int tryGet(String requestedURL) throws IOException {
		GetMethod get = new GetMethod(requestedURL);
		if (headerHash.size() > 0) {
			setHeader(get);
		}
		try {
			get.getParams().setParameter("http.dateparser.patterns",
					DEFAULT_PATTERNS);
			int iGetResultCode = client.executeMethod(get);
			logger.info("GetGetReturnCode=" + iGetResultCode);
			body = get.getResponseBody();
			return iGetResultCode;
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Fetches with the header table and returns the body decoded with enc, or with the platform
	 * default charset when enc is null.
	 */
	public String doGet(String requestedURL, String enc) throws IOException {
		logger.info("opening " + requestedURL);
		GetMethod get = new GetMethod(requestedURL);
		if (headerHash.size() > 0) {
			setHeader(get);
		}
		try {
			get.getParams().setParameter("http.dateparser.patterns",
					DEFAULT_PATTERNS);
			int iGetResultCode = client.executeMethod(get);
			logger.info("GetGetReturnCode=" + iGetResultCode);
			body = get.getResponseBody();
			if (enc != null) {
				return getBody(enc);
			} else {
				return getBody();
			}
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * The Referer is set before the table is applied, so a Referer entry in the table replaces
	 * refererURL.
	 */
	public String doGet(String requestedURL, String refererURL, String enc)
			throws IOException {
		logger.info("opening " + requestedURL);
		GetMethod get = new GetMethod(requestedURL);
		if (refererURL != null) {
			get.setRequestHeader("Referer", refererURL);
		}
		if (headerHash.size() > 0) {
			setHeader(get);
		}
		try {
			get.getParams().setParameter("http.dateparser.patterns",
					DEFAULT_PATTERNS);
			int iGetResultCode = client.executeMethod(get);
			logger.info("GetGetReturnCode=" + iGetResultCode);
			body = get.getResponseBody();
			if (enc != null) {
				return getBody(enc);
			} else {
				return getBody();
			}
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Stores the credentials in the client state, where they stay for later requests in the same
	 * scope, then fetches url and returns its body as text. Any failure is logged and yields null,
	 * and the status is only logged at debug level.
	 */
	public String doBasicAuthentication(String url, String username,
			String password, String server, int port, String authtype) {
		client.getState().setCredentials(
				new AuthScope(server, port, authtype),
				new UsernamePasswordCredentials(username, password));

		GetMethod get = new GetMethod(url);
		get.setDoAuthentication(true);
		try {
			int status = client.executeMethod(get);
			logger.debug(status + "\n" + get.getResponseBodyAsString());
			return get.getResponseBodyAsString();
		} catch (Exception ex) {
            logger.error(ex);
			ex.printStackTrace();
		} finally {
			get.releaseConnection();
		}
		return null;
	}

	/**
	 * Splits a form string into pairs: fields split on '&', each name is split from its value at
	 * the first '=' only, and a field with no '=' gets an empty value. The marker -pound; is
	 * turned back into &pound;, undoing the swap doPost makes before splitting. Example:
	 * a=1&b=x=y&c becomes (a,1), (b,x=y), (c,''). An empty string gives one pair with an empty
	 * name and value.
	 */
	public static NameValuePair[] getNameValuePairArray(String formstr) {
		String[] namevalueArray = formstr.split("&");
		int len = namevalueArray.length;
		NameValuePair[] nvp = new NameValuePair[len];
		for (int i = 0; i < len; i++) {
			String[] namevalue = namevalueArray[i].split("=", 2);
			String name = namevalue[0];
			String value = "";
			if (namevalue.length == 2)
				value = namevalue[1];
            value=value.replaceAll("-pound;", "&pound;");
			nvp[i] = new NameValuePair(name, value);
            logger.info(name+"::::"+value);
		}
		return nvp;
	}

	/**
	 * Posts the string form.toString(codetype) to the form's action as pairs; exceptions are
	 * logged and rethrown unchanged.
	 */
	public void doPost(HTMLForm form, String codetype) throws IOException {
		try {
			doPost(form.getAction(), null, form.toString(codetype), null);
		} catch (Exception ex) {
            logger.error(ex);
            throw ex;
		}
	}

	/**
	 * When raw is not null it becomes the whole request body and the form string is not sent; with
	 * raw null this posts the form's fields.
	 */
	public void doPost(HTMLForm form, byte[] raw) throws IOException {
		try {
			doPost(form.getAction(), null, form.toString(), raw);
		} catch (Exception ex) {
            logger.error(ex);
            throw ex;
		}
	}

	/**
	 * URL-encodes the form string with charset codetype before passing it on; an unknown charset
	 * raises UnsupportedEncodingException, which is logged and rethrown.
	 */
	public void doPost(HTMLForm form, String codetype, byte[] raw) throws IOException {
		try {
			doPost(form.getAction(), null,
					URLEncoder.encode(form.toString(), codetype), raw);
		} catch (Exception ex) {
            logger.error(ex);
            throw ex;
		}
	}

	/**
	 * Sends raw bytes as the body when given, or else the pairs parsed from paraStr, then follows
	 * one redirect with a GET whose response replaces body.
	 */
	public void doPost(String requestedURL, String refererURL, String paraStr,
			byte[] raw) throws IOException {
		logger.info("posting to " + requestedURL);
		PostMethod post = new PostMethod(requestedURL);
		post.getParams().setParameter("http.dateparser.patterns",
				DEFAULT_PATTERNS);

		// Swapping &pound; for -pound; keeps its '&' from being read as a field separator, and
		// getNameValuePairArray swaps it back: a=1&b=&pound;5 yields (a,1) and (b,&pound;5).
		// paraStr must not be null even when raw is given, since it is read here.
		paraStr = paraStr.replaceAll("&pound;", "-pound;");
		if (headerHash.size() > 0)
			setHeader(post);

		if (raw != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(raw);
			InputStreamRequestEntity requestEntity = new InputStreamRequestEntity(
					bis);
			post.setRequestEntity(requestEntity);
		} else {
			post.setRequestBody(getNameValuePairArray(paraStr));
		}
		try {
			String mainurl = post.getURI().getScheme() + "://"
					+ post.getURI().getAuthority();
			String refurl = mainurl + post.getURI().getCurrentHierPath();
			if (!refurl.endsWith("/"))
				refurl += "/";

			int statuscode = client.executeMethod(post);
			body = post.getResponseBody();
			System.out.println("GetPostReturnCode=" + statuscode);
			Cookie[] cookies = client.getState().getCookies();
			System.out.println("Present cookies: ");
			for (int i = 0; i < cookies.length; i++) {
				System.out.println(" - " + cookies[i].toExternalForm());
			}

			// httpclient does not redirect a POST itself, so 301, 302, 303 and 307 are handled
			// here with a single GET; that GET follows any further redirects by httpclient's
			// default and carries no table headers.
			if (statuscode == HttpStatus.SC_MOVED_TEMPORARILY
					|| statuscode == HttpStatus.SC_MOVED_PERMANENTLY || statuscode == HttpStatus.SC_SEE_OTHER
					|| statuscode == HttpStatus.SC_TEMPORARY_REDIRECT) {
				Header header = post.getResponseHeader("location");
				if (header != null) {
					String newuri = header.getValue();
					// A missing or empty Location is treated as '/', which the branches below map
					// to mainurl.
					if ((newuri == null) || (newuri.equals("")))
						newuri = "/";
					// Resolution order: root paths containing Publishing go to a fixed host,
					// relative paths containing action=result go to a fixed base path on another
					// host, '/' goes to mainurl, other root paths become mainurl plus the path,
					// other relative paths are appended to refurl, and absolute URLs stay as they
					// are.
					if (!newuri.equals("/") && newuri.startsWith("/")
							&& newuri.indexOf("Publishing") != -1) {
						newuri = "http://www.rsb.net.au" + newuri;
					} else if (!newuri.equals("/") && !newuri.startsWith("/")
							&& newuri.indexOf("action=result") != -1) {
						newuri = "http://pathway.ustrotting.com/search/"
								+ newuri;
					} else if (newuri.equals("/")) {
						newuri = mainurl;
					} else if (newuri.startsWith("/")) {
						newuri = mainurl + newuri;
					} else if (!new URI(newuri, true).isAbsoluteURI())
						newuri = refurl + newuri;
					// The redirect's response replaces the POST's body, and statuscode now holds
					// the redirect's status.
					System.out.println("Redirect target: " + newuri);
					GetMethod redirect = new GetMethod(newuri);
					statuscode = client.executeMethod(redirect);
					body = redirect.getResponseBody();
					System.out.println("GetRedirectReturnCode=" + statuscode);
					System.out.println("Redirect: "
							+ redirect.getStatusLine().toString());
					redirect.releaseConnection();

				} else
					System.out.println("error, Invalid redirect");

			}

		} finally {
			post.releaseConnection();
		}
	}

	/**
	 * Posts xml as a text/xml UTF-8 body to the URL in xmlns, without the header table or redirect
	 * handling, and keeps the response in body; failures are logged and rethrown.
	 */
	public void doPostWebService(String xmlns, String xml) throws IOException {
		logger.info("posting to " + xmlns);
		PostMethod post = new PostMethod(xmlns);
		try {
			StringRequestEntity entity = new StringRequestEntity(xml,
					"text/xml", "utf-8");
			post.setRequestEntity(entity);
			int result = client.executeMethod(post);
			logger.info("client.executeMethod(post) return " + result);
			body = post.getResponseBody();
		} catch (Exception e) {
            logger.error("sendChgDivNotify ", e);
            throw e;
		} finally {
			post.releaseConnection();
		}
	}
	
	/**
	 * Sends json as an application/json UTF-8 body. The Referer is set before the table is
	 * applied, so a table entry of that name replaces it, and redirects are handled as in doPost.
	 */
	public void doPostJson(String requestedURL, String refererURL,String json) throws IOException{
		logger.info("posting to " + requestedURL);
		PostMethod post = new PostMethod(requestedURL);
		if (refererURL != null) {
			post.setRequestHeader("Referer", refererURL);
		}
		
		// The default retry handler lets httpclient resend the request after recoverable I/O
		// failures.
		post.getParams().setParameter(
				HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
	
		StringRequestEntity requestEntity = new StringRequestEntity(json, "application/json", "UTF-8");
		post.setRequestEntity(requestEntity);
		
		if (headerHash.size() > 0){
			setHeader(post);
		}
		
		try {
			String mainurl = post.getURI().getScheme() + "://"
					+ post.getURI().getAuthority();
			String refurl = mainurl + post.getURI().getCurrentHierPath();
			if (!refurl.endsWith("/"))
				refurl += "/";

			int statuscode = client.executeMethod(post);
			body = post.getResponseBody();
			System.out.println("GetPostReturnCode=" + statuscode);
			Cookie[] cookies = client.getState().getCookies();
			System.out.println("Present cookies: ");
			for (int i = 0; i < cookies.length; i++) {
				System.out.println(" - " + cookies[i].toExternalForm());
			}

			if (statuscode == HttpStatus.SC_MOVED_TEMPORARILY
					|| statuscode == HttpStatus.SC_MOVED_PERMANENTLY || statuscode == HttpStatus.SC_SEE_OTHER
					|| statuscode == HttpStatus.SC_TEMPORARY_REDIRECT) {
				Header header = post.getResponseHeader("location");
				if (header != null) {
					String newuri = header.getValue();
					if ((newuri == null) || (newuri.equals("")))
						newuri = "/";
					if (!newuri.equals("/") && newuri.startsWith("/")
							&& newuri.indexOf("Publishing") != -1) {
						newuri = "http://www.rsb.net.au" + newuri;
					} else if (!newuri.equals("/") && !newuri.startsWith("/")
							&& newuri.indexOf("action=result") != -1) {
						newuri = "http://pathway.ustrotting.com/search/"
								+ newuri;
					} else if (newuri.equals("/")) {
						newuri = mainurl;
					} else if (newuri.startsWith("/")) {
						newuri = mainurl + newuri;
					} else if (!new URI(newuri, true).isAbsoluteURI())
						newuri = refurl + newuri;
					System.out.println("Redirect target: " + newuri);
					GetMethod redirect = new GetMethod(newuri);
					statuscode = client.executeMethod(redirect);
					body = redirect.getResponseBody();
					System.out.println("GetRedirectReturnCode=" + statuscode);
					System.out.println("Redirect: "
							+ redirect.getStatusLine().toString());
					redirect.releaseConnection();

				} else
					System.out.println("error, Invalid redirect");

			}

		} finally {
			post.releaseConnection();
		}
	}

	/**
	 * Posts the given pairs directly, without the &pound; swap used for form strings, and follows
	 * one redirect as doPost does.
	 */
	public void doPost(String requestedURL, String refererURL,
			NameValuePair[] data) throws IOException {
		logger.info("posting to " + requestedURL);
		PostMethod post = new PostMethod(requestedURL);
		if (refererURL != null) {
			post.setRequestHeader("Referer", refererURL);
		}
		post.getParams().setParameter(
				HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		if (headerHash.size() > 0)
			setHeader(post);
		post.setRequestBody(data);
		try {
			String mainurl = post.getURI().getScheme() + "://"
					+ post.getURI().getAuthority();
			String refurl = mainurl + post.getURI().getCurrentHierPath();
			if (!refurl.endsWith("/"))
				refurl += "/";

			int statuscode = client.executeMethod(post);
			body = post.getResponseBody();
			System.out.println("GetPostReturnCode=" + statuscode);
			Cookie[] cookies = client.getState().getCookies();
			System.out.println("Present cookies: ");
			for (int i = 0; i < cookies.length; i++) {
				System.out.println(" - " + cookies[i].toExternalForm());
			}

			if (statuscode == HttpStatus.SC_MOVED_TEMPORARILY
					|| statuscode == HttpStatus.SC_MOVED_PERMANENTLY || statuscode == HttpStatus.SC_SEE_OTHER
					|| statuscode == HttpStatus.SC_TEMPORARY_REDIRECT) {
				Header header = post.getResponseHeader("location");
				if (header != null) {
					String newuri = header.getValue();
					if ((newuri == null) || (newuri.equals("")))
						newuri = "/";
					if (!newuri.equals("/") && newuri.startsWith("/")
							&& newuri.indexOf("Publishing") != -1) {
						newuri = "http://www.rsb.net.au" + newuri;
					} else if (!newuri.equals("/") && !newuri.startsWith("/")
							&& newuri.indexOf("action=result") != -1) {
						newuri = "http://pathway.ustrotting.com/search/"
								+ newuri;
					} else if (newuri.equals("/")) {
						newuri = mainurl;
					} else if (newuri.startsWith("/")) {
						newuri = mainurl + newuri;
					} else if (!new URI(newuri, true).isAbsoluteURI())
						newuri = refurl + newuri;
					System.out.println("Redirect target: " + newuri);
					GetMethod redirect = new GetMethod(newuri);
					statuscode = client.executeMethod(redirect);
					body = redirect.getResponseBody();
					System.out.println("GetRedirectReturnCode=" + statuscode);
					System.out.println("Redirect: "
							+ redirect.getStatusLine().toString());
					redirect.releaseConnection();

				} else
					System.out.println("error, Invalid redirect");

			}

		} finally {
			post.releaseConnection();
		}
	}

	/**
	 * Wraps each pair in a text part, keeping array order; a null data array throws a
	 * NullPointerException.
	 */
	public Part[] GetPartArray(NameValuePair[] data) {
		StringPart[] parts = new StringPart[data.length];
		for (int i = 0; i < data.length; i++) {
			parts[i] = new StringPart(data[i].getName(), data[i].getValue());
		}

		return parts;
	}

	/**
	 * Posts data as multipart/form-data to form.action, with a Referer from form.referer and
	 * browser-like Accept and User-Agent headers that table entries of the same names replace.
	 * Redirects are resolved and followed as in doPost.
	 */
	public void doMultiPartPost(HTMLForm form, NameValuePair[] data)
			throws IOException {
		logger.info("posting to " + form.action);
		PostMethod post = new PostMethod(form.action);
		if (form.referer != null) {
			post.setRequestHeader("Referer", form.referer);
		}
		post.setRequestHeader("Accept",
				"text/html, application/xhtml+xml, */*");
		post.setRequestHeader("User-Agent",
				"Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");

		if (headerHash.size() > 0)
			setHeader(post);

		MultipartRequestEntity mrp = new MultipartRequestEntity(
				GetPartArray(data), post.getParams());
		post.setRequestEntity(mrp);
		try {
			String mainurl = post.getURI().getScheme() + "://"
					+ post.getURI().getAuthority();
			logger.info("mainurl=" + mainurl);
			String refurl = mainurl + post.getURI().getCurrentHierPath();
			if (!refurl.endsWith("/"))
				refurl += "/";

			int statuscode = client.executeMethod(post);
			body = post.getResponseBody();
			System.out.println("GetPostReturnCode=" + statuscode);
			Cookie[] cookies = client.getState().getCookies();
			System.out.println("Present cookies: ");
			for (int i = 0; i < cookies.length; i++) {
				System.out.println(" - " + cookies[i].toExternalForm());
			}

			if (statuscode == HttpStatus.SC_MOVED_TEMPORARILY
					|| statuscode == HttpStatus.SC_MOVED_PERMANENTLY || statuscode == HttpStatus.SC_SEE_OTHER
					|| statuscode == HttpStatus.SC_TEMPORARY_REDIRECT) {
				Header header = post.getResponseHeader("location");
				if (header != null) {
					String newuri = header.getValue();
					if ((newuri == null) || (newuri.equals("")))
						newuri = "/";
					if (!newuri.equals("/") && newuri.startsWith("/")
							&& newuri.indexOf("Publishing") != -1) {
						newuri = "http://www.rsb.net.au" + newuri;
					} else if (!newuri.equals("/") && !newuri.startsWith("/")
							&& newuri.indexOf("action=result") != -1) {
						newuri = "http://pathway.ustrotting.com/search/"
								+ newuri;
					} else if (newuri.equals("/")) {
						newuri = mainurl;
					} else if (newuri.startsWith("/")) {
						newuri = mainurl + newuri;
					} else if (!new URI(newuri, true).isAbsoluteURI()) {
						newuri = refurl + newuri;
					}
					System.out.println("Redirect target: " + newuri);
					GetMethod redirect = new GetMethod(newuri);
					statuscode = client.executeMethod(redirect);
					body = redirect.getResponseBody();
					System.out.println("GetRedirectReturnCode=" + statuscode);
					System.out.println("Redirect: "
							+ redirect.getStatusLine().toString());
					redirect.releaseConnection();

				} else
					System.out.println("error, Invalid redirect");

			}

		} finally {
			post.releaseConnection();
		}
	}

	/**
	 * Connection timeout in milliseconds for opening connections; it applies to later requests on
	 * this client.
	 */
	public void setTimeout(int i) {
		timeout = i;
		client.getHttpConnectionManager().getParams().setConnectionTimeout(i);
	}

	/**
	 * Socket read timeout in milliseconds; in httpclient a value of 0 means wait without limit.
	 */
	public void setSoTimeout(int i) {
		sotimeout = i;
		client.getHttpConnectionManager().getParams().setSoTimeout(i);
	}

	/**
	 * Returns true whenever doGet finishes without an exception, even for a 404 or 500 page; a
	 * failure is logged and gives false.
	 */
	public boolean PageOpen(String url) {
		try {
			logger.info("opening " + url);
			doGet(url);
			return true;
		} catch (Exception e) {
            logger.error(e);
		}
		return false;
	}

	/**
	 * Returns true only for a final 200 status; any other status or an exception gives false.
	 */
	public boolean TryOpen(String url) {
		try {
			logger.info("opening " + url);
			int returnCode = tryGet(url);
			if (returnCode == HttpStatus.SC_OK) {
				return true;
			}
			return false;

		} catch (Exception e) {
            logger.error(e);
			return false;
		}
	}

	/**
	 * Retries PageOpen until it succeeds. i counts failures and the loop stops once i reaches
	 * openCount, so openCount 3 means at most three attempts, and 0 or 1 means one attempt.
	 */
	public boolean CanOpen(String url, int openCount) {
		int i = 0;
        logger.info( url);
		while (!PageOpen(url)) {
            logger.info( ++i + " time open url "+url+" false");
			if (i >= openCount){
				logger.error("not any more open this url,exit!");
				return false;
			}
		}
		return true;
	}

    /**
     * Retries like CanOpen(url, openCount), but a page counts as good only when it opens and its
     * body does not contain keyStr, so keyStr marks a page to retry. Example: openCount 2 with
     * keyStr present both times gives two attempts, then false.
     */
    public boolean CanOpen(String url, int openCount, String keyStr) {
        int i = 0;
        logger.info( url);
        do{
            if (PageOpen(url)){
                if(getBody().indexOf(keyStr)==-1){
                    return true;
                }
            }
            logger.info( ++i + " time open url "+url+" false");

            if (i >= openCount){
                logger.error("not any more open this url,exit!");
                return false;
            }
        }
        while (true);
    }

	/**
	 * Stops only when i exceeds openCount, so openCount 2 allows three attempts: failures push i
	 * to 1, 2 and then 3, and 3 > 2 returns false.
	 */
	public boolean TryOpen(String url, int openCount) {
		int i = 0;
        logger.info( url);
		while (!TryOpen(url)) {
            logger.info( ++i + " time open url "+url+" false");
			if (i > openCount){
                logger.error("not any more open this url,exit!");
                return false;
			}
		}
		return true;
	}

	/**
	 * Loads log4j settings from a relative path, fetches one page through get, and logs the
	 * redirect target if one was followed.
	 */
	public static void main(String[] args) {
		try {
			PropertyConfigurator.configure("config/log4j.properties");

			PageHelper d = new PageHelper();

            d.get("http://app.boatrace.jp/race/02_20130730.php?day=20130731&jyo=02&rno=01&type=result", null);
            if(d.location!=null){
                logger.info("location = "+d.location);
            }

		} catch (Exception e) {
            logger.error(e.toString());
		}
	}

}
