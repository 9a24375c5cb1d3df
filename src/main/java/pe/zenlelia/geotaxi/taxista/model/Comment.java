/*
 * Holds one comment as Gson decodes it: the author as a nested User, the text, and the creation
 * time as text. The getters hand these back unchanged and nothing is parsed here.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a comment left on a unit.
 */
public class Comment {

	/**
	 * The author. The comment list reads its name and last name without a null check.
	 */
	@SerializedName("user")
	private User user;
	/**
	 * Null when the key is missing from the JSON.
	 */
	@SerializedName("comment_content")
	private String content;
	/**
	 * Kept as the server's string, in "dd/MM/yyyy HH:mm:ss" (unlike the other models' dates).
	 */
	@SerializedName("comment_cre_date_s")
	private String creationDate;

	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}
}
