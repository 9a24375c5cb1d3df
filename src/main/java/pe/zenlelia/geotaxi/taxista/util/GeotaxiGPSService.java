/*
 * Runs as a foreground service with a partial wake lock that tracks the device's location, sends
 * each fix as tracking, polls notifications and queries the radar on a timer. Location starts on
 * the network provider. A review every three minutes falls back from GPS to network when GPS goes
 * quiet. From network, it retries GPS with a separate one-shot acquisition, spaced out by a
 * growing backoff, and a fix within the timeout moves the main listener to GPS. Every listener
 * registration and removal goes through one of two Handlers built on the main thread, so it runs
 * on a Looper thread whatever thread asks for it.
 */
package pe.zenlelia.geotaxi.taxista.util;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pe.zenlelia.geotaxi.taxista.model.User;

public class GeotaxiGPSService extends Service {

	private static final String TAG = "GeotaxiGPSService";
	/**
	 * 180 seconds, used as both the initial delay and the period of the provider review.
	 */
	private static final int SCHEDULER_REVIEWS_SECS = 60 * 3;
	private static final int GPS_NO_UPDATES_TOLERANCE_MINS = 2;
	/**
	 * Two times two minutes, so a GPS acquisition attempt gets 240,000 ms (four minutes) before it
	 * is abandoned.
	 */
	private static final int GPS_ADQUIERER_TIMEOUT_MILS = 1000 * 60 * 2 * 2;
	private static final int SCHEDULER_NOTIFICATION_SECS = 30;
	private static final int SCHEDULER_TIMER_ALERTS_MILS = 1000 * 60;

	private User mUser = null;
	private PowerManager.WakeLock mWakeLock = null;
	private LocationManager mLocationManager;

	/**
	 * Provider for the main listener. LocationHandler reads it only when it handles a
	 * REQUEST_UPDATE message, so it must be set before that message is sent.
	 */
	private String mProvider = LocationManager.NETWORK_PROVIDER;
	private long mMinTime = 1000 * 60; // 1 minuto
	private float mMinDistance = 0;

	private Handler mLocationHandler = null;
	private Handler mGPSAttempHandler = null;
	private ScheduledExecutorService mScheduler = null;

	private Date mLastLocationDate = null;
	private Date mLastNetworkSwitchDate = null;

	private boolean mCanGetGPSUpdates = false;

	private GPSAdquirerListener mGPSAdquirerListener = null;
	private GeotaxiLocationListener mGeotaxiLocationListener;
	private Timer mTimer = null;
	private Location mLocation;
	private Location mPreviousLocation;

	/**
	 * Minutes to stay on the network provider, counted from mLastNetworkSwitchDate, before the
	 * next GPS attempt. Starts at 1, and each timed-out attempt doubles it: 2, 4, 8, 16, then 32
	 * drops back to 2. A GPS fix resets it to 2.
	 */
	int mBackoffRetryGPS = 1;

	/**
	 * Set while the acquirer listener and its timeout are live, so the periodic review never
	 * starts an overlapping attempt.
	 */
	private boolean mIsTryingToGetAFix = false;

	private String mImei = null;

	private ScheduledExecutorService mSchedulerNotifications = null;

	private Handler mRadarHandler = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Registers or removes the main listener on the thread whose Looper built the handler.
	 * requestLocationUpdates without a Looper argument needs a Looper thread, which the scheduler
	 * and Timer threads lack. The weak reference lets queued messages be dropped once the service
	 * is collected.
	 */
	static class LocationHandler extends Handler {
		private final WeakReference<GeotaxiGPSService> mService;

		LocationHandler(GeotaxiGPSService service) {
			mService = new WeakReference<GeotaxiGPSService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			GeotaxiGPSService service = mService.get();
			if (service != null) {
				if (msg.what == Constantes.ListenerAction.REMOVE_LISTENER)
					service.mLocationManager
							.removeUpdates(service.mGeotaxiLocationListener);
				else if (msg.what == Constantes.ListenerAction.REQUEST_UPDATE)
					service.mLocationManager.requestLocationUpdates(
							service.mProvider, service.mMinTime,
							service.mMinDistance,
							service.mGeotaxiLocationListener);
			}
		}
	}

	/**
	 * Same pattern for the acquirer listener, which asks the GPS provider with zero time and
	 * distance so the first fix is reported as soon as it comes.
	 */
	static class GPSAttempHandler extends Handler {
		private final WeakReference<GeotaxiGPSService> mService;

		GPSAttempHandler(GeotaxiGPSService service) {
			mService = new WeakReference<GeotaxiGPSService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			GeotaxiGPSService service = mService.get();
			if (service != null) {
				if (msg.what == Constantes.ListenerAction.REMOVE_LISTENER)
					service.mLocationManager
							.removeUpdates(service.mGPSAdquirerListener);
				else if (msg.what == Constantes.ListenerAction.REQUEST_UPDATE)
					service.mLocationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0, 0,
							service.mGPSAdquirerListener);
			}
		}
	}

	@Override
	public void onCreate() {
		mImei = Util.obtenerIMEI(getApplicationContext());

		this.mUser = Util.getLoggedUser(getApplicationContext());

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the CPU running with the screen off, so the schedulers and timers keep firing
		// until onDestroy releases it.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mWakeLock.acquire();

		// Built here, on the main thread, before suscribeToLocationUpdates sends its first message
		// through mLocationHandler.
		mLocationHandler = new LocationHandler(this);
		mGPSAttempHandler = new GPSAttempHandler(this);
		// Starts the backoff clock. The first review runs after 180 s, when the 1-minute backoff
		// is already met, so the first GPS attempt happens at that review.
		mLastNetworkSwitchDate = new Date();

		this.suscribeToLocationUpdates();

		mScheduler = Executors.newSingleThreadScheduledExecutor();
		mScheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				fnScheduleFixLocationProvider();
			}

		}, SCHEDULER_REVIEWS_SECS, SCHEDULER_REVIEWS_SECS, TimeUnit.SECONDS);

		mRadarHandler = new Handler();

		// Queries the radar every 60 s, and an unset preference counts as enabled. mLocation and
		// mPreviousLocation may still be null if no fix has arrived.
		mRadarHandler.postDelayed(new Runnable() {
			public void run() {
				android.util.Log.d(TAG, "scheduler ... => " + SCHEDULER_TIMER_ALERTS_MILS);
				String isEnabled = Util.getSharedPreferencesValue(
						GeotaxiGPSService.this,
						"pe.zenlelia.geotaxi.taxista.RADAR_SETTINGS_CONTENT",
						"pe.zenlelia.geotaxi.taxista.RADAR_IS_ENABLED");
				if (isEnabled == null)
					isEnabled = "1";

				if (isEnabled.equals("1")) {
					consultarRadar(mLocation, mPreviousLocation);
				}
				// The runnable reposts itself only while mRadarHandler is set, and onDestroy
				// clears it.
				if(mRadarHandler!= null)
					mRadarHandler.postDelayed(this, SCHEDULER_TIMER_ALERTS_MILS);
			}
		}, SCHEDULER_TIMER_ALERTS_MILS);

		// NOTIFICACION ONGOING
		GeotaxiTaxista gComp = ((GeotaxiTaxista) getApplication());
		int userAvailability = gComp.getAvailability();
		Notification notification = UIUtils.buildStatusNotification(this,
				userAvailability);
		// Runs in the foreground with an ongoing notification built from the current availability.
		this.startForeground(Constantes.ONGOIN_NOTIFICATION_ID, notification);
	}

	private void requestNotifications() {
		Thread consultarNotificaciones = new ServiceInvoker.RequestNotifications(
				this, mUser, mImei);
		consultarNotificaciones.start();
	}

	/**
	 * Runs on the scheduler thread. In GPS mode, having no fix yet, or none for over 2 minutes,
	 * switches to network and restarts the backoff clock. That clock is then 0 minutes old, so the
	 * network branch below skips GPS in the same pass. In network mode, one attempt starts once
	 * mBackoffRetryGPS minutes have passed.
	 */
	private void fnScheduleFixLocationProvider() {
		if (mProvider.equals(LocationManager.GPS_PROVIDER)) {
			if (mLastLocationDate == null
					|| minutesDifference(mLastLocationDate, new Date()) > GPS_NO_UPDATES_TOLERANCE_MINS) {
				mProvider = LocationManager.NETWORK_PROVIDER;
				mCanGetGPSUpdates = false;
				mLastNetworkSwitchDate = new Date();
				// Remove is queued before request on the same handler, so the old registration is
				// dropped before re-registering with the new provider.
				mLocationHandler.sendEmptyMessage(Constantes.ListenerAction.REMOVE_LISTENER);
				mLocationHandler.sendEmptyMessage(Constantes.ListenerAction.REQUEST_UPDATE);
			}
		}

		if (mProvider.equals(LocationManager.NETWORK_PROVIDER)) {
			if (minutesDifference(mLastNetworkSwitchDate, new Date()) >= mBackoffRetryGPS) {
				if (!mIsTryingToGetAFix)
					tryGPSAdquire();
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		mUser = Util.getLoggedUser(getApplicationContext());
		// Each start replaces the notification poller, so repeated start commands don't stack
		// pollers. It polls at once, then every 30 s, and only with a logged-in user.
		if (mUser != null) {
			if (mSchedulerNotifications != null)
				mSchedulerNotifications.shutdownNow();
			mSchedulerNotifications = Executors.newSingleThreadScheduledExecutor();
			mSchedulerNotifications.scheduleAtFixedRate(new Runnable() {
				public void run() {
					requestNotifications();
				}
			}, 0, SCHEDULER_NOTIFICATION_SECS, TimeUnit.SECONDS);
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	} 

	@Override
	public void onDestroy() {
		// Queues the removal messages before the handler fields are cleared below.
		this.unsuscribeFromLocationUpdates();
		this.dismissTimer();

		if (mWakeLock != null)
			mWakeLock.release();

		if (mScheduler != null)
			mScheduler.shutdownNow();

        if(mSchedulerNotifications != null)
        	mSchedulerNotifications.shutdownNow();
        
        mRadarHandler = null;
        mLocationHandler = null;
		mGPSAttempHandler = null;
        
	}

	/**
	 * Truncates each time to whole minutes before subtracting. So 10:00:59 to 10:01:00 counts as
	 * 1, while 10:00:00 to 10:00:59 counts as 0. A null date yields 0.
	 */
	private int minutesDifference(Date d1, Date d2) {
		if (d1 == null || d2 == null)
			return 0;
		return (int) (d2.getTime() / 1000 / 60 - d1.getTime() / 1000 / 60);
	}

	/**
	 * Any earlier timer is cancelled first, so only one timeout is pending per attempt.
	 */
	private void tryGPSAdquire() {
		this.dismissTimer();
		mIsTryingToGetAFix = true;
		mGPSAttempHandler.sendEmptyMessage(Constantes.ListenerAction.REQUEST_UPDATE);
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			public void run() {
				// If a GPS fix arrived, the listener has already cancelled this task and reset the
				// backoff. Both hold the service's lock, so a fix arriving as the timeout fires is
				// seen here whole or not at all.
				synchronized (GeotaxiGPSService.this) {
					if (!mCanGetGPSUpdates) {
						if (mGPSAttempHandler != null)
							mGPSAttempHandler.sendEmptyMessage(Constantes.ListenerAction.REMOVE_LISTENER);
						mBackoffRetryGPS *= 2;
						// The next backoff counts from this failed attempt.
						mLastNetworkSwitchDate = new Date();
						mIsTryingToGetAFix = false;

						// Caps growth: 16 doubles to 32, which resets to 2.
						if (mBackoffRetryGPS >= 32)
							mBackoffRetryGPS = 2;
					}
				}

			}
		}, GPS_ADQUIERER_TIMEOUT_MILS);

	}

	/**
	 * Latest fix from the main listener, or null until the first one arrives.
	 */
	public Location getLocation() {
		return mLocation;
	}

	private void suscribeToLocationUpdates() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mGeotaxiLocationListener = new GeotaxiLocationListener();
		mGPSAdquirerListener = new GPSAdquirerListener();

		mLocationHandler.sendEmptyMessage(Constantes.ListenerAction.REQUEST_UPDATE);
	}

	public void unsuscribeFromLocationUpdates() {
		if (mLocationManager != null && mGeotaxiLocationListener != null) {
			mLocationHandler.sendEmptyMessage(Constantes.ListenerAction.REMOVE_LISTENER);
		}

		if (mLocationManager != null && mGPSAdquirerListener != null) {
			mGPSAttempHandler.sendEmptyMessage(Constantes.ListenerAction.REMOVE_LISTENER);
		}
	}

	private void dismissTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
	}

	/**
	 * The unit id comes from the first of the user's units, and with no user both ids are 0. Any
	 * exception thrown here ends the send with nothing reported.
	 */
	private void sendPosition(Location currentLocation, Location previousLocation) {
		try {
			GeotaxiTaxista gComp = ((GeotaxiTaxista) getApplication());
			if (gComp != null) {

				long unitId = 0;
				long userId = 0;
				if (mUser != null) {
					unitId = mUser.getLstUnits().get(0).getId();
					userId = mUser.getId();
				}

				// Tracking goes out on its own thread and carries the current availability.
				Thread grabarTracking = new ServiceInvoker.GrabarTracking(this, unitId,
						currentLocation, gComp.getAvailability(), userId, mImei);
				grabarTracking.start();
			}
		} catch (Exception e) {
		}
	}

	private void consultarRadar(Location currentLocation,
			Location previousLocation) {
		try {
			Thread consultarRadar = new ServiceInvoker.ConsultarRadar(this, mUser,
					currentLocation, previousLocation);
			consultarRadar.start();
		} catch (Exception e) {
		}
	}

	class GeotaxiLocationListener implements LocationListener {

		/**
		 * Stamps mLastLocationDate, which the review uses to spot stale GPS. The previous fix is
		 * copied before being replaced, so mPreviousLocation is a separate object from the stored
		 * current fix.
		 */
		public void onLocationChanged(Location location) {
			try {
				mLastLocationDate = new Date();
				if (mLocation != null) {
					mPreviousLocation = new Location(mLocation);
				}
				mLocation = location;
				sendPosition(mLocation, mPreviousLocation);

				if (((GeotaxiTaxista) getApplication()) != null)
					((GeotaxiTaxista) getApplication()).setLocation(location);
			} catch (Exception e) {
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	class GPSAdquirerListener implements LocationListener {

		/**
		 * A GPS fix ends the attempt. Holding the same lock as the timeout task, it cancels the
		 * timer, resets the backoff to 2, marks GPS usable and removes the acquirer. It then moves
		 * the main listener to GPS.
		 */
		public void onLocationChanged(Location location) {
			try {
				synchronized (GeotaxiGPSService.this) {
					dismissTimer();
					mBackoffRetryGPS = 2;
					mCanGetGPSUpdates = true;

					mIsTryingToGetAFix = false;
					mGPSAttempHandler.sendEmptyMessage(Constantes.ListenerAction.REMOVE_LISTENER); // REMOVE OTHER UPDATES
				}

				// Stamped now so the next review does not treat GPS as already stale.
				mLastLocationDate = new Date();
				mLocationHandler.sendEmptyMessage(Constantes.ListenerAction.REMOVE_LISTENER);
				// Set before the request is queued, because the handler reads mProvider when it
				// handles the message.
				mProvider = LocationManager.GPS_PROVIDER;
				mLocationHandler.sendEmptyMessage(Constantes.ListenerAction.REQUEST_UPDATE);
			} catch (Exception e) {
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
