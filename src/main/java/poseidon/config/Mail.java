/*
 * Holds the mail settings read from the spider config as plain strings: receiving address list,
 * sender address and password, SMTP host and the using value.
 */
package poseidon.config;

public class Mail {
	/**
	 * Kept as one raw string, not split into separate addresses.
	 */
	String receiveAddressList;
	String sendAddress;
	String sendPassword;
	String sendHostSmtp;
	String using;
	public String getReceiveAddressList() {
		return receiveAddressList;
	}
	public void setReceiveAddressList(String receiveAddressList) {
		this.receiveAddressList = receiveAddressList;
	}
	public String getSendAddress() {
		return sendAddress;
	}
	public void setSendAddress(String sendAddress) {
		this.sendAddress = sendAddress;
	}
	public String getSendHostSmtp() {
		return sendHostSmtp;
	}
	public void setSendHostSmtp(String sendHostSmtp) {
		this.sendHostSmtp = sendHostSmtp;
	}
	public String getSendPassword() {
		return sendPassword;
	}
	public void setSendPassword(String sendPassword) {
		this.sendPassword = sendPassword;
	}
	public String getUsing() {
		return using;
	}
	public void setUsing(String using) {
		this.using = using;
	}
	
	/**
	 * Prints every field exactly as stored, for the config dump in SpiderDigester.toString.
	 */
	public String toString(){
		return "mail config info : [ receiveAddressList = "+receiveAddressList+"  |  sendAddress = "+sendAddress+"  |  sendPassword = "+sendPassword+"  |  sendHostSmtp = "+sendHostSmtp+"  |  using = "+using +" ]";
	}
}
