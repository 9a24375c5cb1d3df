/*
 * Holds one stop of a service as Gson reads it: its number, address, label, zone, reference,
 * observation and cost. Only the number tells the origin from a destination. Nothing else in the
 * class marks which stop it is, and no field is validated.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one stop of a service. Number 1 is the origin; number n > 1 is destination n - 1.
 */
public class Itinerary {

	/**
	 * A missing key reads as 0, which by the numbering is neither the origin nor a destination.
	 * For example, number 3 is destination 2.
	 */
	@SerializedName("itinerary_number")
	private int number;
	@SerializedName("itinerary_destination_address")
	private String destinationAddress;
	@SerializedName("itinerary_address_label")
	private String addressLabel;
	@SerializedName("zone_name")
	private String zoneName;
	@SerializedName("itinerary_reference")
	private String reference;
	@SerializedName("itinerary_observation")
	private String observation;
	/**
	 * A double, so the cost keeps its decimals as sent. It is 0 when the key is missing.
	 */
	@SerializedName("itinerary_cost")
	private double cost;

	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public String getDestinationAddress() {
		return destinationAddress;
	}
	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}
	public String getAddressLabel() {
		return addressLabel;
	}
	public void setAddressLabel(String addressLabel) {
		this.addressLabel = addressLabel;
	}
	public String getZoneName() {
		return zoneName;
	}
	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public String getObservation() {
		return observation;
	}
	public void setObservation(String observation) {
		this.observation = observation;
	}
	public double getCost() {
		return cost;
	}
	public void setCost(double cost) {
		this.cost = cost;
	}
}
