/*
 * Holds one emergency-list entry. Server rows get their panico_* values from Gson; the remaining
 * fields are flags set by code. Because those flags are ordinary fields, Gson also writes and
 * reads them. Gson builds this class through its implicit no-arg constructor, so the
 * displayDistance initialiser of true also holds for decoded rows that lack that key.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the emergency list: either a row from the server or one of the fixed entries the
 * list screen builds itself.
 */
public class PanicoList {

	/**
	 * Fixed entries use the negative ids of Constantes.Panico.
	 */
	@SerializedName("panico_id")
	private long id;
	/**
	 * Name and phone stay null when their keys are missing.
	 */
	@SerializedName("panico_name")
	private String name;
	@SerializedName("panico_phone")
	private String phone;
	/**
	 * HTML text.
	 */
	@SerializedName("panico_description")
	private String description;
	/**
	 * In metres.
	 */
	@SerializedName("distance")
	private double distance;
	/**
	 * Boxed, because the fixed entries have no position and set null.
	 */
	@SerializedName("panico_latitude")
	private Double latitude;
	@SerializedName("panico_longitude")
	private Double longitude;

	/**
	 * Local fields, not sent by the server. They are not transient, so they survive the JSON
	 * round trip through the dialog arguments. Server rows show their distance, hence true.
	 */
	private boolean displayDistance = true;
	/**
	 * False by default, including for any entry decoded without this key.
	 */
	private boolean fixed;
	/**
	 * False by default. Nothing here ties it to fixed or to the phone.
	 */
	private boolean alertAvailable;
	/**
	 * 0 until set; the class does not check it against anything.
	 */
	private int iconId;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	/**
	 * Returns the boxed value. Unboxing it into a double throws NullPointerException for an entry
	 * with no position.
	 */
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public boolean isDisplayDistance() {
		return displayDistance;
	}
	public void setDisplayDistance(boolean displayDistance) {
		this.displayDistance = displayDistance;
	}
	public boolean isFixed() {
		return fixed;
	}
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
	public boolean isAlertAvailable() {
		return alertAvailable;
	}
	public void setAlertAvailable(boolean alertAvailable) {
		this.alertAvailable = alertAvailable;
	}
	public int getIconId() {
		return iconId;
	}
	public void setIconId(int iconId) {
		this.iconId = iconId;
	}
}
