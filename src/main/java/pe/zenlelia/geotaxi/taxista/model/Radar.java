/*
 * Holds one radar row: a type code and id that together identify it, a message, a date string, a
 * quantity and the minutes since that date. All fields are plain and unchecked. Nothing here
 * derives passedMinutes from date, so the two agree only when whoever fills the row sets both.
 */
package pe.zenlelia.geotaxi.taxista.model;

/**
 * A row of the local radar table: one alert already shown, keyed by (typeId, id). Never sent or
 * read as JSON.
 */
public class Radar {

	/**
	 * Constantes.Radar.
	 */
	private int typeId;
	private long id;
	private String message;
	/**
	 * SQLite's UTC "yyyy-MM-dd HH:mm:ss", because RadarDAO measures the minutes passed against
	 * strftime('%s','now').
	 */
	private String date;
	/**
	 * Starts at 0 on a new object.
	 */
	private int quantity;
	/**
	 * Minutes since date, filled only by RadarDAO.getRadar.
	 */
	private int passedMinutes;

	public int getTypeId() {
		return typeId;
	}
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public int getPassedMinutes() {
		return passedMinutes;
	}
	public void setPassedMinutes(int passedMinutes) {
		this.passedMinutes = passedMinutes;
	}
}
