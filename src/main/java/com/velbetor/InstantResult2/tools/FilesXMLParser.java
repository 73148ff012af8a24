/*
 * Pulls file download paths and formatted timestamps out of an XML listing, using a pull parser
 * run as a small state machine. A start tag sets flags: whether parsing is inside ALLFile, whether
 * the current kind is Picture or Document, and whether FPATH or TIMECODE text is expected. The
 * following text event uses up those flags, and end tags clear them. Results pile up in two lists
 * across readXML calls until resetPaths is called. Any parse, read or number error is reported
 * with a dialog posted to the activity's UI thread.
 */
package com.velbetor.InstantResult2.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.velbetor.InstantResult2.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @Description 檔案, xml 轉文字
 */
public class FilesXMLParser {

    private Activity activity;
    private Context context;

    public static final int OTHER = 0;
    public static final int JPG = 1;
    public static final int PDF = 2;
    public static final int TIME = 3;
    public static final int TIMECODE = 4;

    // XML 節點 (Root)
    public static final String ALLFILE = "ALLFile";

    // XML 標籤
    public static final String TIMECODE_TAG = "TIMECODE";
    public static final String TIME_TAG = "TIME";
    public static final String PICTURE = "Picture";
    public static final String DOCUMENT = "Document";
    public static final String FPATH = "FPATH";

    /**
     * Set by a Picture or Document start tag and reset only when ALLFile closes, so it carries
     * over to later siblings inside the same ALLFile.
     */
    private int fileType = OTHER;

    // 是否為檔案
    private boolean isFile = false;
    // 是否為路徑
    private boolean isPath = false;
    // 是否為時間碼
    private boolean isTimeCode = false;

    private String tag; // xml 標籤

    /**
     * The getters return both lists directly, so callers see, and can change, the parser's own
     * lists.
     */
    private List<String> paths = new ArrayList<>();
    private List<String> times = new ArrayList<>();

    /**
     * Day/month/year with 24-hour time; the zone is set to UTC just before each use.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public FilesXMLParser(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public void readXML(String xml, String code) {
        // String.getBytes uses the platform default charset, while code tells the parser which
        // encoding to decode with.
        InputStream inputStream = new ByteArrayInputStream(xml.getBytes());
        readXML(inputStream, code);
    }

    private void readXML(InputStream xmlStream, String code) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(xmlStream, code);

            // 取得事件類型
            int eventType = xpp.getEventType();

            // 處理事件
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // For example, <ALLFile><Picture><FPATH>a.jpg</FPATH></Picture></ALLFile> adds
                // a.jpg to paths. The same FPATH is ignored when it is outside ALLFile, or inside
                // ALLFile before any Picture or Document.
                switch (eventType) {
                    case XmlPullParser.START_TAG: // 開始解析 Node

                        // 取得標籤名稱
                        tag = xpp.getName();
                        // Every start tag name is logged, and tag names below are matched
                        // regardless of case.
                        Log.e("aaa", "tag = " + tag);

                        if (tag.equalsIgnoreCase(ALLFILE)) { // 是否為 ALLFile Node
                            isFile = true;
                        } else if (tag.equalsIgnoreCase(PICTURE)) { // 照片
                            fileType = JPG;
                        } else if (tag.equalsIgnoreCase(DOCUMENT)) { // PDF
                            fileType = PDF;
                        } else if (tag.equalsIgnoreCase(TIMECODE_TAG)) { // TIME-CODE
                            if (isFile && (fileType == JPG || fileType == PDF)) {
                                isTimeCode = true;
                            }
                        } else if (tag.equalsIgnoreCase(FPATH)) { // 解析 路徑
                            if (isFile && (fileType == JPG || fileType == PDF)) {
                                isPath = true;
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG: // 解析完成狀況

                        // 取得標籤名稱
                        tag = xpp.getName();

                        // 文件 End
                        if (tag.equalsIgnoreCase(ALLFILE)) {
                            isFile = false;
                            fileType = OTHER;
                        } else if (isPath) { // an empty FPATH still takes its place in paths
                            paths.add("");
                            isPath = false;
                        }

                        break;
                    case XmlPullParser.TEXT: // 取得標籤內容

                        // 是否為圖像路徑
                        if (isPath) {
                            // 設定圖像下載路徑
                            paths.add(xpp.getText());
                            // Clearing the flag makes the end tag that follows skip the empty-path
                            // case.
                            isPath = false;
                        }

                        if (isTimeCode) {
                            // Formatted in UTC from seconds times 1000. 90061 becomes "02/01/1970
                            // 01:01". Text that is not a number, spaces aside, fails the parse.
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                            // 秒 * 1000 = 毫秒
                            times.add(simpleDateFormat.format(Long.valueOf(xpp.getText().trim()) * 1000));
                            isTimeCode = false;
                        }

                        break;
                }

                eventType = xpp.next(); // 下一個解析事件 (Xml 解析 Char)
            }

        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
            // Entries parsed before the failure stay in the lists.
            showFailedDialog();
        } catch (IOException ex) {
            ex.printStackTrace();
            showFailedDialog();
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            showFailedDialog();
        }
    }

    /**
     * Needed between listings that should not be merged, since readXML only appends.
     */
    public void resetPaths() {
        paths.clear();
        times.clear();
    }

    public List<String> getPaths() {
        return paths;
    }

    public List<String> getTimes() {
        return times;
    }

    private void showFailedDialog() {
        // Posting through runOnUiThread lets readXML be called from a background thread and still
        // show the dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.WARNING)).setMessage(R.string.CONNECTION_FAILED);
                builder.setNeutralButton(R.string.CLOSE,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
}
