/*
 * Keeps the app's session state in one Application instance: availability, last location, logged
 * user, the current screen, a service and a contact passed between screens, and the cached zone
 * list. Every field is volatile, so a write on one thread is seen by the next read on another. A
 * read followed by a write is still not atomic. onCreate applies the radar setting defaults once,
 * and clearData resets everything except the location.
 */
package pe.zenlelia.geotaxi.taxista.util;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.preference.PreferenceManager;

import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Contact;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.model.Zone;

/**
 * The application object: in-memory session state shared by the screens and the tracking service.
 * The fields are read and written from the main thread, the tracking service's threads and the GCM
 * worker thread, hence volatile.
 */
public class GeotaxiTaxista extends Application {

	/**
	 * Constantes.UnitAvailability: 0 disconnected, 1 free, 2 busy, 3 logged out. SplashActivity
	 * sets it from preferences.
	 */
	private volatile int availability;
	/**
	 * Last fix from the tracking service; null until the first one arrives.
	 */
	private volatile Location location;
	private volatile User user;
	/**
	 * The services screen in front, if any, so a push can refresh its list.
	 */
	private volatile Activity currentActivity;
	/**
	 * A service changed on a detail screen, handed back to the list screen to update that row.
	 */
	private volatile Service serviceToUpdate;
	/**
	 * Zones of the user's company, loaded once by PrincipalActivity; null means not loaded yet.
	 */
	private volatile List<Zone> lstZone;
	/**
	 * A contact edited in MemoActivity, handed back to AgendaActivity.
	 */
	private volatile Contact contact;

	@Override
	public void onCreate() {
		// setDefaultValues with readAgain false writes the XML defaults only on the first run,
		// never over values the user has already chosen.
		super.onCreate();
		// The radar reads its categories (Util.getPreferenceValue) before the settings screen is ever opened.
		PreferenceManager.setDefaultValues(this, R.xml.settings_radar, false);
	}

	/**
	 * Forgets the session on logout. The last location is kept, since it belongs to the device.
	 */
	public void clearData() {
		// 0 is the disconnected code, so a cleared session reads as disconnected.
		availability = 0;
		user = null;
		// Dropping the reference also lets the screen be garbage-collected once it is destroyed.
		currentActivity = null;
		serviceToUpdate = null;
		// Back to null, the not-loaded state, so the zones are not reused for the next login.
		lstZone = null;
		contact = null;
	}

	public int getAvailability() {
		return availability;
	}
	public void setAvailability(int availability) {
		this.availability = availability;
	}
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		// Overwrites any earlier fix; passing null returns to the no-fix state.
		this.location = location;
	}
	/**
	 * Not named getUser: Context.getUser() (returning a UserHandle) exists in the platform this
	 * is compiled against, and an override cannot return a User.
	 */
	public User getLoggedUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Activity getCurrentActivity() {
		return currentActivity;
	}
	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
	public Service getServiceToUpdate() {
		return serviceToUpdate;
	}
	public void setServiceToUpdate(Service serviceToUpdate) {
		this.serviceToUpdate = serviceToUpdate;
	}
	public List<Zone> getLstZone() {
		return lstZone;
	}
	public void setLstZone(List<Zone> lstZone) {
		// Stores the caller's list itself, not a copy. volatile covers only the reference, so
		// later changes to the list's contents get no such visibility.
		this.lstZone = lstZone;
	}
	public Contact getContact() {
		return contact;
	}
	public void setContact(Contact contact) {
		this.contact = contact;
	}
}
