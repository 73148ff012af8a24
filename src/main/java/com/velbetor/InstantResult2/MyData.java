/*
 * Holds app-wide state as the Application subclass: storage paths, Wi-Fi and network helpers,
 * cloud-service client fields, saved preferences and shared constants. onCreate runs init, which
 * builds the input filters, Wi-Fi manager, date format and remote file holders and then creates
 * the app folder tree on external storage. It then opens the shared preferences and loads the
 * saved Dropbox key and secret before starting the Facebook SDK. The path fields stay null when
 * storage is not mounted. Static helpers sort MyFileInfo lists and derive thumbnail and temporary
 * image paths, and the thumbnail folder depends on now_act.
 */
package com.velbetor.InstantResult2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.evernote.client.android.EvernoteSession;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.api.services.drive.Drive;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.velbetor.InstantResult2.tools.MyFileInfo;
import com.velbetor.InstantResult2.tools.MyInputFilter;
import com.velbetor.InstantResult2.tools.RemoteInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

public class MyData extends Application{

	private Velbetor_UI ui;

	public Velbetor_UI setVelbetorUI(Activity activity, Context context) {
		// Each call builds a new Velbetor_UI for the given activity and replaces the one getVelbetorUI
		// returns.
		this.ui = new Velbetor_UI(activity, context, 960, 600);

		return this.ui;
	}

	/**
	 * Returns null until setVelbetorUI has been called at least once.
	 */
	public Velbetor_UI getVelbetorUI() {
		return this.ui;
	}

	/**
	 * checkDirectoryMounted fills in these paths, and they stay null when external storage is not
	 * mounted.
	 */
	public String                  TEST_PATH = null;
	public String                  DOWNLOAD_PATH = null;
	public String                  IMAGE_PATH = null;
	public String                  CAMERA_ROLL_PATH = null;
	public String                  THUMBNAIL_PATH = null;
	public String                  TEMP_PATH = null;
	
	public WifiManager             wifiManager;
	public boolean                 isMounted;
	public ArrayList<MyFileInfo>   remote_file_list;
	public RemoteInfo              remoteInfo;
	public SimpleDateFormat        simpleDateFormat;

	public boolean                 connect_network;

	public String                  dropboxKey;
	public String                  dropboxSecret;
	public Drive 					mGoogleDrive;
	public EvernoteSession 			mEvernoteSession;
	public LiveConnectClient 		mSkyDriveClient;
	public LiveAuthClient 			mSkyDriveAuth;
	public BoxAndroidClient			mBoxAndroidClient;
	public DropboxAPI<AndroidAuthSession> mDropboxAPI;
	public SharedPreferences       settings;
	public int                     realWidth;
	public int                     realHeight;
	public int                     realWidth_v;
	public int                     realHeight_v;
	/**
	 * getThumbnailPath switches on this value, compared against the icon ids HOME through INFO.
	 */
	public int                     now_act;                 //目前活動中的頁面
	public String                  now_image_path;

	private final static boolean   isDebug = false;

	public final static int        ACTIVITY_EFFECTS_BACK = 0;
	public final static int        ACTIVITY_EFFECTS_NEXT = 1;
	public final static int        ACTIVITY_EFFECTS_ROTATE = 2;
	public final static int        ACTIVITY_EFFECTS_ZOOM = 3;
	public final static int        ACTIVITY_EFFECTS_FADE = 4;

	//圖標編號
	public final static int HOME = 0;
	public final static int FOLDER = 1;
	public final static int DOWNLOAD = 2;
	public final static int SETTING = 3;
	public final static int SCAN = 4;
	public final static int INFO = 5;

	public final static int EDIT_FILE = 6;
	public final static int OVERWRITE_FILE = 7;

	public final static int ICON_NUMBER = 5;    //icon的數量
	
	public final static int ENABLE            = 1;
	public final static int DISABLE           = 0;

	public final static int GRAY              = 0;
	public final static int COLOR             = 1;

	public final static int LOW               = 0;
	public final static int MIDDLE            = 1;
	public final static int HIGH              = 2;
	
	public final static int LOW_QUALITY       = 3072;
	public final static int MIDDLE_QUALITY    = 6144;
	public final static int HIGH_QUALITY      = 7680;
	public final static int MAX_WIDTH         = 5120;
	
	public final static int SOCKET_TIMEOUT    = 5000;
	
	public final static int MAX_LENGTH        = 20;
	/**
	 * init passes these characters to MyInputFilter, together with a 63-character length cap, to
	 * build validInputFilters.
	 */
	public final static char[] InValidCharArray = {'&', '\'', '>', '<', '"', '>', '='};
	public final static int CHECK_PORT        = 3000;
	public final static int SCANNER_PORT      = 2500;
	public final static int UDP_SERVER_PORT   = 2501;
	public final static int TCP_SERVER_PORT   = 2502;
	public final static String SETTINGS_NAME  = "com_InstantResultWifi2";
	/**
	 * Both addresses can be overridden by the system properties "scanner.ip" and
	 * "scanner.broadcast", read once when the class loads.
	 */
	public final static String DEFAULT_IP     = System.getProperty("scanner.ip", "10.10.1.1");
	public final static String BROADCAST_IP   = System.getProperty("scanner.broadcast", "255.255.255.255");
	public final static String PACKET_CONTENT = "SearchMagicSacn";
	/**
	 * Takes two %d values, color then dpi; for example, String.format with 1 and 300 gives
	 * <Color>1</Color> and <Dpi>300</Dpi> inside the SET block.
	 */
	public final static String SET_QUERY_FORMAT = "<QUERY>\n<SET>\n<Scanner>\n<Color>%d</Color>\n<Dpi>%d</Dpi>\n</Scanner>\n</SET>\n</QUERY>\n";

	public final static String RESPONSE_END_TAG = "</RESPONSE>";
	public final static String OK_STATE        = "ok";
	public final static String STATE_TAG       = "<STATE>";
	public final static String XMLRESULTTAG    = "RESULT";
	public final static String XMLROOTTAG      = "LIST";
	public final static String XMLRESULT_OK    = "OK";
	public final static String XMLRESULT_MODEL = "Model";
	public final static String XMLRESULT_NG    = "NG";
	public final static String XMLRESULT_ERROR = "ERROR";
	public final static String XMLRESULT_ERROR2= "error";
	
	public final static int fontSize          = 24;
	public final static int btnFontSize       = 26;
	public final static int editFontSize      = 24;
	public final static int dialogFontSize    = 32;

	public final static String THUMBNAIL_PREFIX = ".icon_";
	public final static String IMG_THUMBNAIL_EXTENSION = ".jpg";
	public final static String PDF_THUMBNAIL_EXTENSION = ".jpg";
	public final static int THUMBNAIL_SIZE = 200;
	/**
	 * Group 1 captures the number from a line such as "MemTotal:   2048000 kB", and getTotalRAM
	 * parses it.
	 */
	public final static String MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB";
	public final static long MAX_TOTAL_MEMROY = 1024 * 1024;
	
	public enum STEP { A1_SelectStorage, A1_Show_folder_and_file, A2_ListRecent }

	public int     font_color;
	public Typeface font_face;
	public float   font_scale;

	public InputFilter[] validInputFilters;
	public int PROGRESS_DIALOG_MESSAGE_TEXTSIZE;
	public String gateway;

	@Override
	public void onCreate() {
		super.onCreate() ;
		init();
		// This must run before readPref, because readPref reads settings and init leaves it null.
		this.initSharedPref(super.getApplicationContext(), Context.MODE_PRIVATE);
		this.readPref();
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		AppEventsLogger.activateApp(this);
	}
	
	public void init() {
		font_scale = (float) 0.0;
		font_color = Color.WHITE;
		font_face  = Typeface.DEFAULT;
		connect_network = true;
		settings = null;
		// Input passes the invalid-character filter first, then the 63-character length limit.
		validInputFilters = new InputFilter[] { new MyInputFilter(InValidCharArray),  new InputFilter.LengthFilter(63)};
	
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		remote_file_list = new ArrayList<MyFileInfo>();
		remoteInfo = new RemoteInfo();
		
		// This sets isMounted and, when storage is mounted, every path field.
		this.checkDirectoryMounted() ;
	}

	private void initSharedPref(Context context, int mode) {
		settings = context.getSharedPreferences(SETTINGS_NAME, mode);
	}
	
	/**
	 * Replaces settings with the preferences from the given context and saves the in-memory
	 * dropboxKey and dropboxSecret; commit writes synchronously.
	 */
	public void restorePref(Context _context) {
		settings = _context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("dropboxKey", dropboxKey);
			editor.putString("dropboxSecret", dropboxSecret);
			editor.commit();
		}
	}
	/**
	 * Stores empty Dropbox values and sets isFirstClick to true; the in-memory fields keep their
	 * old values until readPref runs.
	 */
	public void resetPref(Context _context) {
		settings = _context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("dropboxKey", "");
			editor.putString("dropboxSecret", "");
			editor.putBoolean("isFirstClick", true);
			editor.commit();
		}
	}
	/**
	 * A key that was never saved reads back as the empty string.
	 */
	public void readPref() {
		dropboxKey = settings.getString("dropboxKey", "");
		dropboxSecret = settings.getString("dropboxSecret", "");
	}
	
	/**
	 * Any type other than 0 to 3, including ACTIVITY_EFFECTS_FADE, falls through to the alpha
	 * fade.
	 */
	public void setChangeEffects(Activity activity, int type) {
		if (type == ACTIVITY_EFFECTS_BACK)
			activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		else if (type == ACTIVITY_EFFECTS_NEXT)
			activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		else if (type == ACTIVITY_EFFECTS_ROTATE)
			activity.overridePendingTransition(R.anim.rotate_in, R.anim.rotate_out);
		else if (type == ACTIVITY_EFFECTS_ZOOM)
			activity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		else
			activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);	
	}	
	
	/**
	 * Returns true only when there is an active network, background data is allowed, and that
	 * network is connected Wi-Fi, connected non-roaming mobile, or connected Ethernet on SDK
	 * levels above 8; a roaming mobile link gives false.
	 */
	public boolean checkNetwork(Context context) {
		boolean isConnected = false;

		ConnectivityManager mConnectivity = (ConnectivityManager)context.
       			getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();

		if (info != null && mConnectivity.getBackgroundDataSetting() == true) {
			int netType = info.getType();
			if (netType == ConnectivityManager.TYPE_WIFI)
				isConnected = info.isConnected();
			else if (netType == ConnectivityManager.TYPE_MOBILE && !info.isRoaming())
				isConnected = info.isConnected();           
			else if(Build.VERSION.SDK_INT > 8)	  
				if (netType == ConnectivityManager.TYPE_ETHERNET)
					isConnected = info.isConnected();
		}
		
		return isConnected;
	}

	/**
	 * check directory is mounted
	 */
	private void checkDirectoryMounted() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {  //若SDcard被mount上
		    isMounted = true;
		    
		    // mkdir creates a single level, so the InstantResultWifi2 root must exist before its
		    // subfolders are made.
		    File file = new File(Environment.getExternalStorageDirectory(), "InstantResultWifi2");
		    if (!file.exists()) file.mkdir();
		    
		    DOWNLOAD_PATH = file.getAbsolutePath() + "/Downloads";
		    File download_dir = new File(DOWNLOAD_PATH);
		    if (!download_dir.exists()) download_dir.mkdir();
		    
		    IMAGE_PATH = file.getAbsolutePath() + "/Images";
		    File image_dir = new File(IMAGE_PATH);
		    if (!image_dir.exists()) image_dir.mkdir();
		    
		    THUMBNAIL_PATH = file.getAbsolutePath() + "/.Thumbnail";
		    File thumb_dir = new File(THUMBNAIL_PATH);
		    if(!thumb_dir.exists()) thumb_dir.mkdir();
		    
		    TEMP_PATH = file.getAbsolutePath() + "/.temp";
		    File temp_dir = new File(TEMP_PATH);
		    if(!temp_dir.exists()) temp_dir.mkdir();
		    
		    TEST_PATH = file.getAbsolutePath() + "/Test";
		    File test_dir = new File(TEST_PATH);
		    if (!test_dir.exists()) test_dir.mkdir();
		    
		    // The public DCIM folder and its Camera subfolder are created if absent, and
		    // CAMERA_ROLL_PATH points at Camera.
		    final String DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		    File dcim_dir = new File(DCIM_PATH);
		    if (!dcim_dir.exists()) dcim_dir.mkdir();

		    File camera_dir = new File(DCIM_PATH, "Camera");
		    if (!camera_dir.exists()) camera_dir.mkdir();
		    
		    CAMERA_ROLL_PATH = camera_dir.getAbsolutePath();
		    
		} else {
		    // The path fields keep their current values, which are null on first start.
		    isMounted = false;
		}
	}

	/**
	 * Prefers the SSID held in remoteInfo and falls back to the current Wi-Fi connection; it
	 * returns null when neither gives one. Either result is shortened by getValidString to
	 * MAX_LENGTH.
	 */
	public String getSSID() {
		String ssid = null;
		
		if(remoteInfo != null && remoteInfo.getSSID() != null)
			ssid = MyData.getValidString(remoteInfo.getSSID(), MAX_LENGTH);
		else if(wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ssid = MyData.getValidString(wifiInfo.getSSID(), MAX_LENGTH);
		}
		
		return ssid;
	}
	
	/**
	 * With Wi-Fi off, the result is the localized NOT_CONNECT_TO_A_WIFI text instead of an SSID.
	 */
	public String getGatewaySSID(Context context) {
		String ssid;
		if(wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ssid = MyData.getValidString(wifiInfo.getSSID(), MAX_LENGTH);
		}else
			ssid = context.getString(R.string.NOT_CONNECT_TO_A_WIFI);
		
		return ssid;
	}
	
	/**
	 * Looks for a scan result whose BSSID equals macAddress and returns its shortened SSID; it
	 * returns null when Wi-Fi is off, there are no results or nothing matches.
	 */
	public String getSSID(String macAddress) {
		if(wifiManager.isWifiEnabled()) {
			List<ScanResult> ScanResultList = wifiManager.getScanResults();
			if( ScanResultList != null) {
		    	for(ScanResult scanResult : ScanResultList) {
		    		if(macAddress.equals(scanResult.BSSID)) 
		    			return MyData.getValidString(scanResult.SSID, MAX_LENGTH);
		    	}
			}
		}
		
		return null;
	}
		
	/**
	 * A string at or over max_length keeps max_length - 4 characters and gains "...": with 20, a
	 * 25-character string becomes 16 characters plus "...", 19 in all. Shorter strings pass
	 * unchanged, and null returns null.
	 */
	public static String getValidString(String str, int max_length) {
		String key = null;

		if (str != null) {
			if (str.length() >= max_length) {
			    key = str.substring(0, max_length - 4) + "...";   
			} else
				key = str;
		}
		
		return key;
	}
	
	/**
	 * Reads the kernel ARP table, where column 0 is the IP and column 3 the hardware address.
	 * Returns null when Wi-Fi is off or the table has no row for ip.
	 */
	public String getMAC(String ip) {
		String macAddress = null;
		
		if(wifiManager.isWifiEnabled()) {
			try {
			    BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
			    String line;
			    while ((line = br.readLine()) != null) {
			        // Columns are separated by runs of spaces, so splitting on " +" puts the IP at
			        // index 0 and the hardware address at index 3.
			        String[] splitted = line.split(" +");
			        if (splitted != null && splitted.length >= 4) {
			            // The pattern needs six colon-separated pairs, which skips rows whose
			            // fourth column is not in that form.
			            if (splitted[3].matches("..:..:..:..:..:..")
			            	&& ip.equals(splitted[0])) {
			            	macAddress = splitted[3];
			            	break;
			            }
			        }
			    }
			    br.close();
			} catch (IOException e) {
			     e.printStackTrace();
			}
		}
		return macAddress;
	}
	
	/**
	 * Returns the address WifiInfo reports for this device's own Wi-Fi interface.
	 */
	public String getMAC() {
		String macAddress = null;

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		macAddress = wifiInfo.getMacAddress();
		
		return macAddress;
	}
	
	public String getGatewayIP() {
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		int gatewayIP = dhcpInfo.gateway;
		String gateway = String.format("%d.%d.%d.%d", (gatewayIP & 0xff), 
											     (gatewayIP >> 8 & 0xff),
											     (gatewayIP >> 16 & 0xff),
											     (gatewayIP >> 24 & 0xff));
		return gateway;
	}
	
	/**
	 * Uses remoteInfo's IP only when it reports a connection and has an IP; otherwise it returns
	 * DEFAULT_IP.
	 */
	public String getServerIP() {
		return (remoteInfo != null && remoteInfo.isConnected()
				&& remoteInfo.getIP() != null) ? remoteInfo.getIP(): DEFAULT_IP;
	}
	
	public InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		//================================
		//Get Lan IP and subnetwork mask
		//================================
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		
		return InetAddress.getByAddress(quads);
    }
	
	public SocketAddress getSocketAddress() {
		return new InetSocketAddress("192.168.0.105", CHECK_PORT);
	}
	
	public int getStateValue(boolean state) {
		return state? ENABLE:DISABLE;
	}
	
	/**
	 * Only ENABLE (1) maps to true, so every other int gives false.
	 */
	public boolean getState(int state) {
		return state == ENABLE ? true:false;
	}
	
	/**
	 * A false state uses GONE, so hidden views also give up their layout space.
	 */
	public static void setViewState(boolean state, View... views) {
	    for(View view : views)
	        view.setVisibility(state ? View.VISIBLE : View.GONE);
	}
		
	/**
	 * Reports only whether Wi-Fi is switched on, not whether it has joined a network.
	 */
	public boolean isConnected() {
		return wifiManager.isWifiEnabled();
	}
	
	/**
	 * Compares the gateway string with the literal only when Wi-Fi is on and remoteInfo reports a
	 * connection; otherwise it returns false.
	 */
	public boolean isDirectMode() {
		return (wifiManager != null && wifiManager.isWifiEnabled()
				&& remoteInfo != null && remoteInfo.isConnected()) ? 
				getGatewayIP().equals("10.10.1.1"):false;
	}
	
	public int getWifiStateResId() {
		return  (wifiManager != null && wifiManager.isWifiEnabled()) ? 
				 R.drawable.wifi_green:R.drawable.wifi_gray;
	}
	
	/**
	 * Collections.sort is stable, so the second pass, which puts folders first, keeps the name
	 * order from the first pass within each group. Names compare case-sensitively, so "B" sorts
	 * before "a".
	 */
	public static void sortFileList(ArrayList<MyFileInfo> fileList) {
		Collections.sort(fileList, new Comparator<MyFileInfo>() {
            public int compare(MyFileInfo f1, MyFileInfo f2) {
                return f1.getName().compareTo(f2.getName());
            }
        });
 
        Collections.sort(fileList, new Comparator<MyFileInfo>() {
            public int compare(MyFileInfo f1, MyFileInfo f2) {
            	// Returns 0 when both or neither entries are folders, which leaves their name
            	// order in place.
            	return (f1.getFileType() == Unity.fileType.FOLDER) == (f2.getFileType() == Unity.fileType.FOLDER) ? 0 :
            		(f1.getFileType() == Unity.fileType.FOLDER &&
            		 f2.getFileType() != Unity.fileType.FOLDER) ? -1 : 1;
            }
        });
	}
    
    /**
     * Sorts newest first, and a null list is left alone.
     */
    public static void sortListByModifiedTime(ArrayList<MyFileInfo> listByModifiedTime) {
        if (null != listByModifiedTime) {
    		Collections.sort(listByModifiedTime, new Comparator<MyFileInfo>() {
    			public int compare(MyFileInfo f1, MyFileInfo f2) {
                    return f1.getLastModifiedTime() == f2.getLastModifiedTime() ? 0: f1.getLastModifiedTime() < f2.getLastModifiedTime() ? 1: -1;
    			}
    		});
        }
    }
    
    /**
     * Orders entries by plain case-sensitive comparison of their absolute paths.
     */
    public static void sortFileListByPath(ArrayList<MyFileInfo> fileList) {
		Collections.sort(fileList, new Comparator<MyFileInfo>() {
            public int compare(MyFileInfo f1, MyFileInfo f2) {
                return f1.getAbsolutePath().compareTo(f2.getAbsolutePath());
            }
        });
    }

    /**
     * now_act picks the folder. For DOWNLOAD and SCAN the thumbnail goes in the shared
     * THUMBNAIL_PATH, and for any other value it goes beside the file. A file in /x/a gives
     * /x/a/.icon_<name>.jpg.
     */
    public String getThumbnailPath(String path) {
		File file = new File(path);
		String thumbnailPath = "";
		// PDF files take PDF_THUMBNAIL_EXTENSION and every other type takes
		// IMG_THUMBNAIL_EXTENSION.
		String name = Unity.getFileName(path);
		if(Unity.getFileType(path) == Unity.fileType.PDF)
			name += PDF_THUMBNAIL_EXTENSION;
		else
			name += IMG_THUMBNAIL_EXTENSION;

		switch(now_act){
			case FOLDER:
				thumbnailPath = file.getParent() + "/" + THUMBNAIL_PREFIX + name;
				break;
			case DOWNLOAD:
				thumbnailPath = THUMBNAIL_PATH + "/" + THUMBNAIL_PREFIX + name;
				break;
			case SCAN:
				thumbnailPath = THUMBNAIL_PATH + "/" + THUMBNAIL_PREFIX + name;
				break;
			default:
				thumbnailPath = file.getParent() + "/" + THUMBNAIL_PREFIX + name;
				break;
		}
        
        return thumbnailPath;
    }
    
    /**
     * Rotates the rect's bounds about its centre and rounds them to ints. It then moves left and
     * top back to rect's values and moves right and bottom by the opposite amounts.
     */
    public static Rect rotateRect(Rect rect, float degrees) {
    	RectF rectf = new RectF(rect);
    	Matrix m = new Matrix();
    	m.setRotate(degrees, (rectf.left + rectf.right)/2, (rectf.top + rectf.bottom) / 2);
    	m.mapRect(rectf);
    	
    	Rect newRect = new Rect();
    	rectf.round(newRect);
    	
    	// Align newRect with rect
    	int deltaX = rect.left - newRect.left;
    	int deltaY = rect.top - newRect.top;
    	newRect.left += deltaX;
    	newRect.top += deltaY;
    	newRect.right -= deltaX;
    	newRect.bottom -= deltaY;
    	
    	return newRect;
    }
    
	public String getPdfImagePath(String path){
		String fileName = Unity.getFileName(path)+".jpg";
		// When storage is not mounted, TEMP_PATH is null and the result starts with "null/".
		String saved_path = TEMP_PATH + "/" + fileName;

		return saved_path;
    }
    
    /**
     * Reads only the first line of /proc/meminfo and returns its MemTotal figure in kB, or 0 when
     * that line does not match MEMTOTAL_PATTERN.
     */
    public Long getTotalRAM() {
    	String str = null;
    	RandomAccessFile reader = null;
		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");
			str =  reader.readLine();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Pattern pattern = Pattern.compile(MEMTOTAL_PATTERN);
		Matcher matcher = pattern.matcher(str);
		return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
    }
	public String getcachepath(){
		return this.getApplicationContext().getExternalCacheDir()+"/";
	}
    
}
