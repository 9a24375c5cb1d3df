/*
 * Holds one offer as Gson decodes it: id, name, description, contact phone and address, position,
 * distance, picture URL and the last valid day. Every value is kept exactly as sent. The validity
 * date stays text, so any comparison against today has to parse it first. Missing numeric keys
 * read as 0 and missing strings as null.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an offer for taxi drivers, from the offers list and from the radar reply.
 */
public class Ofertaxi {

	/**
	 * Used by the radar to tell offers apart.
	 */
	@SerializedName("ofertaxi_id")
	private long id;
	/**
	 * Null when the key is missing; there is no fallback text.
	 */
	@SerializedName("ofertaxi_name")
	private String name;
	@SerializedName("ofertaxi_description")
	private String description;
	/**
	 * Kept as text, so leading zeros or a plus sign in the number survive unchanged.
	 */
	@SerializedName("ofertaxi_phone")
	private String phone;
	@SerializedName("ofertaxi_address")
	private String address;
	/**
	 * Both coordinates default to 0.0 when absent, which looks the same as a real point at 0,0.
	 */
	@SerializedName("ofertaxi_latitude")
	private double latitude;
	@SerializedName("ofertaxi_longitude")
	private double longitude;
	/**
	 * In metres.
	 */
	@SerializedName("distance")
	private double distance;
	/**
	 * May be null when the key is missing. This class does not check the URL.
	 */
	@SerializedName("ofertaxi_picture_url")
	private String pictureUrl;
	/**
	 * Kept as the server's string, in "yyyy-MM-dd".
	 */
	@SerializedName("ofertaxi_valid_until_s")
	private String validUntil;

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
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public String getPictureUrl() {
		return pictureUrl;
	}
	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}
	public String getValidUntil() {
		return validUntil;
	}
	public void setValidUntil(String validUntil) {
		this.validUntil = validUntil;
	}
}
