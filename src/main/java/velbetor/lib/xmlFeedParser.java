package velbetor.lib;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Walks an XML text with XmlPullParser. Each start tag that checkTag accepts (anything but -1) is
 * handed to start with checkTag's value and the tag's text ("" when it has none); every end tag is
 * handed to end.
 */
public abstract class xmlFeedParser {
	private final static String TAG = "xmlFeedParser";

	public static class dataInteger {
		private int data;

		public dataInteger(int data) {
			this.data = data;
		}

		/**
		 * Text that is no number leaves the value as it was.
		 */
		public void setData(String data) {
			try {
				this.data = Integer.parseInt(data.trim());
			} catch (NumberFormatException e) {
				Log.e(TAG, "not a number: " + data);
			}
		}

		public int getData() {
			return data;
		}
	}

	public static class dataString {
		private String data;

		public dataString(String data) {
			this.data = data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getData() {
			return data;
		}
	}

	public abstract int checkTag(String tag);

	public abstract void start(int parserType, String tag, String data);

	public abstract void end(String tag);

	public void readXML(String xml, String code) {
		InputStream inputStream = new ByteArrayInputStream(xml.getBytes());
		readXML(inputStream, code);
	}

	private void readXML(InputStream xmlStream, String code) {
		// The tag waiting for its text, and its checkTag value.
		String tag = null;
		int parserType = -1;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(xmlStream, code);

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tag != null)
						start(parserType, tag, "");
					tag = xpp.getName();
					parserType = checkTag(tag);
					if (parserType == -1)
						tag = null;
					break;
				case XmlPullParser.TEXT:
					if (tag != null) {
						start(parserType, tag, xpp.getText());
						tag = null;
					}
					break;
				case XmlPullParser.END_TAG:
					if (tag != null) {
						start(parserType, tag, "");
						tag = null;
					}
					end(xpp.getName());
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "can't parse", e);
		} catch (IOException e) {
			Log.e(TAG, "can't read", e);
		}
	}
}
