/*
 * A Gson wrapper that maps the JSON key fotopapeleta onto a Fotopapeleta object, which stays null
 * when the key is absent.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

public class AlertWrapper {

	@SerializedName("fotopapeleta")
	private Fotopapeleta fotopapeleta;

	public Fotopapeleta getFotopapeleta() {
		return fotopapeleta;
	}

	public void setFotopapeleta(Fotopapeleta fotopapeleta) {
		this.fotopapeleta = fotopapeleta;
	}
	
}
