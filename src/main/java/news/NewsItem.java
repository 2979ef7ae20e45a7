/*
 * Holds one feed entry's title, link and publication date as the raw strings read from the feed.
 * The date is not parsed, and any of the three may be null when the item lacks that element.
 */
package news;

/** One item of a news feed. */
public class NewsItem {

	private final String title;
	private final String link;
	private final String pubDate;

	public NewsItem(String title, String link, String pubDate) {
		this.title = title;
		this.link = link;
		this.pubDate = pubDate;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getPubDate() {
		return pubDate;
	}
}
