package com.velbetor.InstantResult2.tools;

import com.velbetor.InstantResult2.MyData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A scanner as its info text describes it (IP, MAC, SSID and Dpi tags). It counts as connected
 * once it holds an IP.
 */
public class RemoteInfo {

	private String ip;
	private String mac;
	private String ssid;
	private int dpi = MyData.LOW;

	public RemoteInfo() {
	}

	/**
	 * Reads the tags from the joined info lines; a missing tag leaves its value null, a missing or
	 * unreadable Dpi leaves MyData.LOW.
	 */
	public RemoteInfo(String xml) {
		ip = getTagText(xml, "IP");
		mac = getTagText(xml, "MAC");
		ssid = getTagText(xml, "SSID");
		String dpiText = getTagText(xml, "Dpi");
		if (dpiText != null) {
			try {
				dpi = Integer.parseInt(dpiText);
			} catch (NumberFormatException e) {
				dpi = MyData.LOW;
			}
		}
	}

	private static String getTagText(String xml, String tag) {
		if (xml == null)
			return null;
		Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		if (!matcher.find())
			return null;
		String text = matcher.group(1).trim();
		return text.length() > 0 ? text : null;
	}

	public String getIP() {
		return ip;
	}

	public String getMAC() {
		return mac;
	}

	public String getSSID() {
		return ssid;
	}

	public boolean isConnected() {
		return ip != null;
	}

	public void reset() {
		ip = null;
		mac = null;
		ssid = null;
		dpi = MyData.LOW;
	}

	public int getDPI() {
		return dpi;
	}

	public void setDPI(int dpi) {
		this.dpi = dpi;
	}
}
