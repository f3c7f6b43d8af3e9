/*
 * Sets up process-wide state at startup: fills the static fields in GeneralUtils, applies the
 * saved language, clears the stored push registration id when the app version differs, registers
 * for push, and listens for connectivity to fetch master data once. It also caches analytics
 * trackers lazily. It records the foreground activity, which activities report through
 * activityResumed and activityStopped to set the background flag.
 */
package com.weldevan.tickalook;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.MasterDataManager;
import com.weldevan.tickalook.gcm.GCMUtils;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageDownloader;
import com.weldevan.tickalook.utils.LocationUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

	public class TickalookApplication extends Application {

		private boolean isInBackground;
		private WeakReference<BaseFragmentActivity> activeActivity;
		private boolean masterDataGrabbed;

		public TickalookApplication() {
	        super();
	    }
		
		@Override
		public void onCreate()
		{
			super.onCreate();
			// The GeneralUtils statics are filled here, before any activity starts, so later code
			// that reads them finds them set.
			GeneralUtils.tickalookApp = this;
			GeneralUtils.applicationContext = this.getApplicationContext();
			GeneralUtils.locationUtils = new LocationUtils(this);
			GeneralUtils.density=this.getResources().getDisplayMetrics().density;
			GeneralUtils.imageDownloader = new ImageDownloader(this);
			GeneralUtils.imageDownloader.start();
			GeneralUtils.locationUtils.startLocationUpdates();
			GeneralUtils.locationUtils.stopLocationUpdates();
			
			// test if user has change language
			GeneralUtils.changeLanguage(this,
					AppSession.getAppLanguage(this));
			// A missing stored version counts as a change. The id is cleared before
			// registerGCMService runs, so registration starts without the old id.
			String currentVersion = AppSession.getAppVersion(this);
			// if app's version have changed
			if (TextUtils.isEmpty(currentVersion)
					|| !currentVersion.equals(ApiConfig.APP_VERSION)) {
				// save new version to pref
				AppSession.setAppVersion(this, ApiConfig.APP_VERSION);

				// reset registration id
				AppSession.setGCMRegistrationId(this, "");
			}
			
			GCMUtils.registerGCMService(this);
			
			registerReceiver(connectivityChanged,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		private BroadcastReceiver connectivityChanged = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Get extra data included in the Intent
				NetworkInfo netInfo = (NetworkInfo) intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// noConnection is true only when the broadcast carries network info that is
				// connected. The first such broadcast fetches master data, and masterDataGrabbed
				// stops later broadcasts from fetching again.
				boolean noConnection = netInfo != null && netInfo.isConnected();
				if (noConnection && !masterDataGrabbed) {
					MasterDataManager.sharedInstance().grabMasterData();
					masterDataGrabbed = true;
				}
			}
			
		};

		
		public enum TrackerName {
			  APP_TRACKER, GLOBAL_TRACKER,
			  ECOMMERCE_TRACKER,
			}
			
		private static final String PROPERTY_ID = "UA-00000000-0";
		HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
		
		/**
		 * Creates each tracker on first request and caches it, so later calls return the same
		 * instance; synchronized so that two threads can't both create one. APP_TRACKER uses
		 * PROPERTY_ID, GLOBAL_TRACKER uses its XML config, and any other name uses the ecommerce
		 * XML.
		 */
		synchronized Tracker getTracker(TrackerName trackerId) {
			if (!mTrackers.containsKey(trackerId)) {
		      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		      Tracker t;
		      
		      if (trackerId == TrackerName.APP_TRACKER) {
		    	  t = analytics.newTracker(PROPERTY_ID);
		      } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
		          t = analytics.newTracker(R.xml.global_tracker);
		      } else {
		    	  t = analytics.newTracker(R.xml.ecommerce_tracker);
		      }
		      mTrackers.put(trackerId, t);

		    }
		    return mTrackers.get(trackerId);
		}

		// Track the current activity
				private synchronized void setActiveActivity(BaseFragmentActivity activity) {
					// A weak reference lets a finished activity be garbage-collected while it is
					// still recorded here.
					activeActivity = new WeakReference<BaseFragmentActivity>(activity);
				}

				public synchronized BaseFragmentActivity getActiveActivity() {
					return (BaseFragmentActivity) (activeActivity != null ? activeActivity
							.get() : null);
				}

				// Record activities' resume and stopped
				public void activityResumed(BaseFragmentActivity activity) {
					setActiveActivity(activity);
					setIsBackground(false);
				}

				/**
				 * Only the recorded activity can mark the app as in the background. If activity A
				 * starts B, B resumes before A stops, so A's stop leaves B recorded and the flag
				 * false.
				 */
				public void activityStopped(BaseFragmentActivity activity) {
					if (activity == getActiveActivity()) {
						setActiveActivity(null);
						setIsBackground(true);
					}
				}

				public synchronized boolean isInBackground() {
					return isInBackground;
				}

				public synchronized void setIsBackground(boolean isInBackground) {
					this.isInBackground = isInBackground;
				}
	}
