/*
 * Plain mutable holder pairing an IP address with an NE name through getters and setters.
 */
package id.co.selvitor.telnet.common;

public class NEModelSGSN {

	private String ipAddress;
	private String NE;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getNE() {
		return NE;
	}

	public void setNE(String nE) {
		NE = nE;
	}

}
