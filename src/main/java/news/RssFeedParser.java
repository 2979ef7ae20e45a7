/*
 * Downloads an RSS document and walks it with a pull parser. The loop keeps the current item's
 * title, link and pubDate in locals, and builds a NewsItem when that item's end tag arrives. A
 * feed with no item elements gives an empty list.
 */
package news;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Reads the items of an RSS 2.0 feed. */
public class RssFeedParser {

	/** Fetches the feed at url and returns one NewsItem per item element. */
	public List<NewsItem> parse(String url) throws IOException, XmlPullParserException {
		List<NewsItem> items = new ArrayList<>();
		try (InputStream in = new URL(url).openStream()) {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take the charset from the XML declaration or the
			// byte order mark.
			parser.setInput(in, null);
			// The values are cleared at each item start, so an item missing an element gets null
			// instead of the previous item's value. Clearing also drops the channel's own title,
			// which is read before the first item.
			String title = null, link = null, pubDate = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// getName is null for text events. Every test below checks the event type before
				// calling name.equals, so the && short-circuit avoids a NullPointerException.
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG && name.equals("item"))
					title = link = pubDate = null;
				else if (event == XmlPullParser.START_TAG && name.equals("title"))
					title = parser.nextText();
				else if (event == XmlPullParser.START_TAG && name.equals("link"))
					link = parser.nextText();
				else if (event == XmlPullParser.START_TAG && name.equals("pubDate"))
					pubDate = parser.nextText();
				else if (event == XmlPullParser.END_TAG && name.equals("item"))
					items.add(new NewsItem(title, link, pubDate));
			}
		}
		return items;
	}
}
