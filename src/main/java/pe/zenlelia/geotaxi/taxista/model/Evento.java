/*
 * Holds one event as Gson decodes it: id, name, description, place, date, distance and position.
 * Nothing is parsed or checked here, so the date stays text, and numeric keys missing from the
 * JSON read as 0.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an event near the unit, from the events list and from the radar reply.
 */
public class Evento {

	/**
	 * Used by the radar to tell events apart.
	 */
	@SerializedName("event_id")
	private long id;
	@SerializedName("event_name")
	private String name;
	/**
	 * Description and place are null when their keys are missing. Nothing here replaces them with
	 * an empty string.
	 */
	@SerializedName("event_description")
	private String description;
	@SerializedName("event_place")
	private String place;
	/**
	 * Kept as the server's string, in "yyyy-MM-dd HH:mm:ss".
	 */
	@SerializedName("event_date_s")
	private String date;
	/**
	 * In metres.
	 */
	@SerializedName("distance")
	private double distance;
	/**
	 * Coordinates default to 0.0 when their keys are absent, which looks the same as a real point
	 * at 0,0.
	 */
	@SerializedName("event_latitude")
	private double latitude;
	@SerializedName("event_longitude")
	private double longitude;

	/**
	 * The id is a long, so it compares by value. An id of 0 can mean the key was missing.
	 */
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
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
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
}
