/*
 * Holds one string value with a getter and setter; it is null until set.
 */
package pe.zenlelia.geotaxi.taxista.model;

/**
 * A generic spinner item, matched by its value in UIUtils.setSelectedValue.
 */
public class CommonItem {

	private String value;

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
