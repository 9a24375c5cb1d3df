/*
 * Opens the feed URL, parses the stream with a pull parser, and returns one item for each closed
 * item element, in document order. The connection and stream are closed in finally blocks whatever
 * happens, and network or XML errors propagate from getItems unchanged. The constructor only
 * stores the URL; nothing is fetched until getItems is called.
 */
package pe.zenlelia.geotaxi.taxista.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.model.RssItem;

/**
 * Fetches an RSS feed and reads the title and description of each item. getItems does network
 * work, so it runs off the UI thread; its errors reach the caller.
 */
public class RssReader {

	private String url;

	public RssReader(String url) {
		this.url = url;
	}

	public List<RssItem> getItems() throws Exception {
		// A malformed address makes new URL throw before any connection is opened.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(4000);
		try {
			InputStream in = connection.getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Only title and description inside an item are read; the channel's own title and
	 * description are skipped.
	 */
	private List<RssItem> parse(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect it from the XML declaration.
		parser.setInput(in, null);

		List<RssItem> items = new ArrayList<RssItem>();
		RssItem current = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("item".equalsIgnoreCase(name)) {
					current = new RssItem();
				} else if (current != null && "title".equalsIgnoreCase(name)) {
					// nextText reads up to the matching end tag and throws if the title holds a
					// nested element instead of plain text.
					current.setTitle(parser.nextText().trim());
				} else if (current != null && "description".equalsIgnoreCase(name)) {
					current.setDescription(parser.nextText().trim());
				}
			} else if (event == XmlPullParser.END_TAG && "item".equalsIgnoreCase(parser.getName())) {
				if (current != null) {
					// The item is added even with no title or description; those fields then stay
					// null.
					items.add(current);
				}
				// Reset so that later title or description tags outside any item, such as the
				// channel's, are not written into it.
				current = null;
			}
			event = parser.next();
		}
		return items;
	}
}
