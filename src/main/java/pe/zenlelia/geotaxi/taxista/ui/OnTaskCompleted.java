/*
 * Callback interface through which a finished task hands back its string result.
 */
package pe.zenlelia.geotaxi.taxista.ui;

public interface OnTaskCompleted {

	public void onTaskCompleted(String result); 
}
