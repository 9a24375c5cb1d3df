/*
 * Holds the trimmed title and description of one feed item. Either stays null when the item had no
 * such tag.
 */
package pe.zenlelia.geotaxi.taxista.model;

/**
 * One item of an RSS feed, as read by RssReader.
 */
public class RssItem {

	private String title;
	private String description;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
