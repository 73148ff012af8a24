/*
 * Collects one access point's fields from XML into public holders, one per tag name. checkTag
 * returns 0 for exactly the eight tags below and -1 for any other. start copies each accepted
 * tag's text into its holder, so if a tag repeats, only the last value is kept. end does nothing.
 */
package com.velbetor.InstantResult2.tools;

import velbetor.lib.xmlFeedParser;

public class APInfoXMLParser extends xmlFeedParser {
	public static final String INDEX = "ap_index";
	public static final String SSID = "ap_ssid";
	public static final String BSSID = "ap_bssid";
	public static final String MODE = "ap_mode";
	public static final String CHANNEL = "ap_channel";
	public static final String ENCRYPT = "ap_encrypt";
	public static final String SIGNAL = "ap_signal";
	/**
	 * Unlike the others, this tag has no "ap_" prefix; all matching is exact and case-sensitive.
	 */
	public static final String IE61 = "ie61";

    /**
     * Holders start at 0 or the empty string, and that is what a field reads if its tag never
     * appears.
     */
    public dataInteger index = new dataInteger(0);
    public dataString ssid = new dataString("");
    public dataString bssid = new dataString("");
    public dataString mode = new dataString("");
    public dataInteger channel = new dataInteger(0);
  	public dataString encrypt = new dataString("");
  	public dataInteger signal = new dataInteger(0);
  	public dataInteger ie61 = new dataInteger(0);

	@Override
	public int checkTag(String tag) {
		if (tag.equals(INDEX)||
			tag.equals(SSID)||
			tag.equals(BSSID)||
			tag.equals(MODE)||
			tag.equals(CHANNEL)||
			tag.equals(ENCRYPT)||
			tag.equals(SIGNAL)||
			tag.equals(IE61)) return 0;

		return -1;
	}

	@Override
	public void start(int parserType, String tag, String data) {
		if (tag.equals(INDEX)){
			index.setData(data);
        }else if (tag.equals(SSID)){
        	ssid.setData(data);
        }else if (tag.equals(BSSID)){
            bssid.setData(data);
        }else if (tag.equals(MODE)){
            mode.setData(data);
        }else if (tag.equals(CHANNEL)){
        	channel.setData(data);
		}else if (tag.equals(ENCRYPT)){
        	encrypt.setData(data);
        }else if (tag.equals(SIGNAL)){
            signal.setData(data);
        }else if (tag.equals(IE61)){
            ie61.setData(data);
		}
	}

	@Override
	public void end(String tag) {

	}

}
