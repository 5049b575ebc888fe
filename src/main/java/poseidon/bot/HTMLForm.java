package poseidon.bot;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.apache.commons.httpclient.NameValuePair;

public class HTMLForm {

	String action;

	String referer;

	Vector<NameValuePair> fields = new Vector<NameValuePair>();

	public HTMLForm(String action, String referer) {
		this.action = action;
		this.referer = referer;
	}

	public String getAction() {
		return action;
	}

	public void addField(String name, String value) {
		fields.addElement(new NameValuePair(name, value));
	}

	/* name=value&name=value, in the order the fields were added */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		for (NameValuePair field : fields) {
			if (buff.length() > 0) {
				buff.append("&");
			}
			buff.append(field.getName()).append("=").append(field.getValue());
		}
		return buff.toString();
	}

	/* the same pairs, each value as its bytes in codetype carried by ISO-8859-1 characters,
	 * which HttpClient encodes back to those bytes when it posts them */
	public String toString(String codetype) throws UnsupportedEncodingException {
		HTMLForm form = new HTMLForm(action, referer);
		for (NameValuePair field : fields) {
			form.addField(field.getName(), new String(field.getValue().getBytes(codetype), "ISO-8859-1"));
		}
		return form.toString();
	}
}
