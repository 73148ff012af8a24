/*
 * Holds one wireless access point's details (index, SSID, BSSID, mode, channel, encryption, signal
 * and ie61) with a getter and setter for each. isEncrypt is never set directly; it is derived from
 * the encrypt string.
 */
package com.velbetor.InstantResult2.tools;

public class APInfo {
    public final static String NO_ENCRYPT = "no";

    private int index;
    private String ssid;
    private String bssid;
    private String mode;
    private int channel;
    private String encrypt;
    private int signal;
    private int ie61;

    /**
     * Written only by the constructor and setEncrypt, which keeps it in step with encrypt.
     */
    private boolean isEncrypt = false;

    public APInfo(int index, String ssid, String bssid, String mode, int channel, String encrypt, int signal, int ie61){
        this.index = index;
        this.ssid = ssid;
        this.bssid = bssid;
        this.mode = mode;
        this.channel = channel;
        this.encrypt = encrypt;
        this.signal = signal;
        this.ie61 = ie61;

        // encrypt must be non-null or this throws. Only the exact, case-sensitive string "no"
        // means open: "no" gives false, while "No" or "WPA2" give true.
        isEncrypt = (encrypt.equals(NO_ENCRYPT))? false : true;
    }

    public void setIndex(int index){
        this.index = index;
    }

    public int getIndex(){
        return index;
    }

    public void setSSID(String SSID){
        this.ssid = SSID;
    }

    public String getSSID(){
        return ssid;
    }

    public void setBSSID(String BSSID){
        this.bssid = BSSID;
    }

    public String getBSSID(){
        return bssid;
    }

    public void setMode(String mode){
        this.mode = mode;
    }

    public String getMode(){
        return mode;
    }

    public void setChannel(int ch){
        this.channel = ch;
    }

    public int getChannel(){
        return channel;
    }

    public void setEncrypt(String encrypt){
        this.encrypt = encrypt;
        isEncrypt = (encrypt.equals(NO_ENCRYPT))? false : true;
    }

    public String getEncrypt(){
        return encrypt;
    }

    public boolean isEncrypt(){
        return isEncrypt;
    }

    public void setSignal(int signal){
        this.signal = signal;
    }

    public int getSignal(){
        return signal;
    }

    public void setIe61(int ie61){
        this.ie61 = ie61;
    }

    public int getIe61(){
        return ie61;
    }
}
