/*
 * Holds a zone's id and name for Gson. toString returns the bare name, so a zone with a null name
 * gives null text.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a zone where a unit can end its shift. Also kept in preferences as JSON.
 */
public class Zone {

	/**
	 * An int, unlike the long ids used elsewhere; 0 when the key is missing.
	 */
	@SerializedName("zone_id")
	private int id;
	@SerializedName("zone_name")
	private String name;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The spinner's drop-down rows come from ArrayAdapter's default view, which shows this text.
	 */
	@Override
	public String toString() {
		return name;
	}
}
