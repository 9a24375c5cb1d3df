/*
 * Holds a found address's name and its two coordinates as strings, set once in the constructor and
 * never changed. No parsing happens, so a caller must convert x and y itself before using them as
 * numbers.
 */
package pe.zenlelia.geotaxi.taxista.ui;

/**
 * One address found by the place search. x is the longitude and y the latitude, both kept as the
 * search service's strings.
 */
public class Places {

	private String nombre;
	private String x;
	private String y;

	public Places(String nombre, String x, String y) {
		this.nombre = nombre;
		this.x = x;
		this.y = y;
	}

	public String getNombre() {
		return nombre;
	}
	public String getX() {
		return x;
	}
	public String getY() {
		return y;
	}

	/**
	 * The result list is a plain ArrayAdapter, which shows this text.
	 */
	@Override
	public String toString() {
		return nombre;
	}
}
