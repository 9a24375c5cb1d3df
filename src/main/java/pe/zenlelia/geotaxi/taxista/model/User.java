/*
 * Holds a user's id, login, name, last name and units, mapped by Gson to the keys below. Getters
 * and setters pass values through unchanged. The units list is handed out and stored by reference,
 * so a change made through either side is seen by both.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a user, read from the login reply, from Unit.user_taken and from a comment. It is
 * also written to and read back from preferences and intent extras as JSON.
 */
public class User {

	/**
	 * 0 when the key is missing.
	 */
	@SerializedName("user_id")
	private long id;
	@SerializedName("user_login")
	private String login;
	@SerializedName("user_name")
	private String name;
	@SerializedName("user_last_name")
	private String lastName;
	/**
	 * Null when the key is absent, so callers check it before reading the first unit.
	 */
	@SerializedName("user_units")
	private List<Unit> lstUnits;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public List<Unit> getLstUnits() {
		return lstUnits;
	}
	public void setLstUnits(List<Unit> lstUnits) {
		this.lstUnits = lstUnits;
	}
}
