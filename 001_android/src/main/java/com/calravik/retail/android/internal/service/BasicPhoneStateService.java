/*
 * Compares the app, platform, framework, hardware and handler settings last stored in the internal
 * settings with the values read now from the phone state DAO. When any stored value is missing or
 * differs, it logs one "phone_state" event with the current values and then stores them, so the
 * next call sees no change. It then does the same for the location-services flag, comparing the
 * stored flag with the live one from the location DAO and logging a "location_services_state"
 * event. Every event gets a fresh UUID and the clock's current time. State kept between calls
 * lives in the settings DAO, plus the public token held in memory.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.EventDao;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.dao.LocationDao;
import com.calravik.retail.android.internal.dao.PhoneStateDao;
import com.calravik.retail.android.internal.dao.UUIDDao;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;

import java.util.HashMap;
import java.util.Map;

/**
 * A service that keeps track of device state and logs device state changes.
 */
public class BasicPhoneStateService implements PhoneStateService
{
	private static final String LOG_TAG = "Plot/BasicPhoneStateService";
	
	private final EventDao eventDao;
	private final LocationDao locationDao;
	private final PhoneStateDao phoneStateDao;
	private final InternalSettingsDao internalSettingsDao;
	private final UUIDDao uuidDao;
	private final ClockDao clockDao;
	private final String currentPlotVersion;
	/**
	 * Public token seen at construction or at the last logged change; comparing it with the stored
	 * token detects a token change between calls.
	 */
	private Option<String> lastPublicKey;

	/**
	 * Reads the stored public token once here, so a token stored later counts as a change on the
	 * first check.
	 */
	public BasicPhoneStateService(EventDao eventDao, LocationDao locationDao,
			PhoneStateDao phoneStateDao, InternalSettingsDao internalSettingsDao,
			UUIDDao uuidDao, ClockDao clockDao, String currentPlotVersion) {
		this.eventDao = eventDao;
		this.locationDao = locationDao;
		this.phoneStateDao = phoneStateDao;
		this.internalSettingsDao = internalSettingsDao;
		this.uuidDao = uuidDao;
		this.clockDao = clockDao;
		this.currentPlotVersion = currentPlotVersion;
		this.lastPublicKey = internalSettingsDao.getPublicToken();
	}

	/**
	 * Safe to call repeatedly: a second call with unchanged values finds every stored value equal
	 * and logs nothing.
	 */
	@Override public void checkForStateChanges()
	{
		/*
		 * Retrieve original phone state, so we can log changes
		 */
		Option<String> originalAppName = this.internalSettingsDao.getAppName();
		Option<String> originalAppVersion = this.internalSettingsDao.getAppVersion();
		Option<String> originalPlatform = this.internalSettingsDao.getPlatform();
		Option<String> originalPlatformVersion = this.internalSettingsDao.getPlatformVersion();
		Option<String> originalFramework = this.internalSettingsDao.getFramework();
		Option<String> originalFrameworkVersion = this.internalSettingsDao.getFrameworkVersion();
		Option<String> originalHardwareManufacturer = this.internalSettingsDao.getHardwareManufacturer();
		Option<String> originalHardwareModel = this.internalSettingsDao.getHardwareModel();
		Option<String> originalPlotVersion = this.internalSettingsDao.getPlotVersion();
		Option<String> originalPublicKey =  this.internalSettingsDao.getPublicToken();
		Option<Boolean> originalHasNotificationFilter = this.internalSettingsDao.hasNotificationFilter();
		Option<Boolean> originalHasCustomNotificationHandler = this.internalSettingsDao.hasCustomNotificationHandler();
		Option<Boolean> originalHasCustomGeotriggerHandler = this.internalSettingsDao.hasCustomGeotriggerHandler();

		// Values from the phone state DAO are plain values, so they are compared directly against
		// the stored Options.
		String appName = this.phoneStateDao.getAppName(); //Not an option
		String appVersion = this.phoneStateDao.getAppVersion(); //not an option
		String platform = this.phoneStateDao.getPlatform(); //not an option
		String platformVersion = this.phoneStateDao.getPlatformVersion(); //not an option
		String framework = this.phoneStateDao.getFramework();
		String frameworkVersion = this.phoneStateDao.getFrameworkVersion();
		String hardwareManufacturer = this.phoneStateDao.getHardwareManufacturer(); //not an option
		String hardwareModel = this.phoneStateDao.getHardwareModel(); //not an option
		Boolean hasNotificationFilter = this.phoneStateDao.hasNotificationFilter();
		Boolean hasCustomNotificationHandler = this.phoneStateDao.hasCustomNotificationHandler();
		Boolean hasCustomGeotriggerHandler = this.phoneStateDao.hasCustomGeotriggerHandler();

		/*
		 * Check if there are changes in the phone state, if so, log an event
		 * and save the new state.
		 */
		if (originalAppName.isEmpty()
				|| originalAppVersion.isEmpty()
				|| originalPlatform.isEmpty()
				|| originalPlatformVersion.isEmpty()
				|| originalHardwareManufacturer.isEmpty()
				|| originalHardwareModel.isEmpty()
				|| originalFramework.isEmpty()
				|| !originalAppName.get().equals(appName)
				|| !originalAppVersion.get().equals(appVersion)
				|| !originalPlatform.get().equals(platform)
				|| !originalPlatformVersion.get().equals(platformVersion)
				|| !originalHardwareManufacturer.get().equals(hardwareManufacturer)
				|| !originalHardwareModel.get().equals(hardwareModel)
				|| originalPlotVersion.isEmpty()
				|| !originalPlotVersion.get().equals(this.currentPlotVersion)
				|| !this.lastPublicKey.equals(originalPublicKey)
				|| !originalFramework.get().equals(framework)
				|| originalFrameworkVersion.isEmpty()
				|| !originalFrameworkVersion.get().equals(frameworkVersion)
				|| originalHasNotificationFilter.isEmpty()
				|| originalHasNotificationFilter.get() != hasNotificationFilter
				|| originalHasCustomNotificationHandler.isEmpty()
				|| originalHasCustomNotificationHandler.get() != hasCustomNotificationHandler
				|| originalHasCustomGeotriggerHandler.isEmpty()
				|| originalHasCustomGeotriggerHandler.get() != hasCustomGeotriggerHandler
				)
		{
			// Adopts the stored token as the new baseline, so a token change triggers only one
			// event. The token is neither logged nor written back.
			this.lastPublicKey = originalPublicKey;
			Logger.debug(LOG_TAG, "Phone state changed; logging event and saving new state.");

			// Create map for event info.
			Map<String, String> eventInfo = new HashMap<String, String>(6);
			// The event carries the current values only, not the previous ones, unlike the
			// location-services event below.
			eventInfo.put("app_name", appName);
			eventInfo.put("app_version", appVersion);
			eventInfo.put("platform", platform);
			eventInfo.put("platform_version", platformVersion);
			eventInfo.put("framework", framework);
			eventInfo.put("framework_version", frameworkVersion);
			// The version comes from the constructor argument, not from the phone state DAO.
			eventInfo.put("plot_version", this.currentPlotVersion);
			eventInfo.put("hardware_manufacturer", hardwareManufacturer);
			eventInfo.put("hardware_model", hardwareModel);
			// Flags are logged as "yes" or "no" through boolToString.
			eventInfo.put("has_notification_filter", boolToString(hasNotificationFilter));
			eventInfo.put("has_custom_notification_handler", boolToString(hasCustomNotificationHandler));
			eventInfo.put("has_custom_geotrigger_handler", boolToString(hasCustomGeotriggerHandler));

			// Log event.
			this.eventDao.log(this.uuidDao.randomUUIDAsString(), "phone_state",
				this.clockDao.now(), eventInfo);

			/*
			 * Save state of phone.
			 */
			this.internalSettingsDao.setAppName(appName);
			// Settings are written only after the event is logged, so a failure while logging
			// leaves the old values stored and the change is detected again next time.
			this.internalSettingsDao.setAppVersion(appVersion);
			this.internalSettingsDao.setPlatform(platform);
			this.internalSettingsDao.setPlatformVersion(platformVersion);
			this.internalSettingsDao.setFramework(framework);
			this.internalSettingsDao.setFrameworkVersion(frameworkVersion);
			this.internalSettingsDao.setHardwareManufacturer(hardwareManufacturer);
			this.internalSettingsDao.setHardwareModel(hardwareModel);
			this.internalSettingsDao.setPlotVersion(this.currentPlotVersion);
			this.internalSettingsDao.setNotificationFilter(hasNotificationFilter);
			this.internalSettingsDao.setCustomNotificationHandler(hasCustomNotificationHandler);
			this.internalSettingsDao.setCustomGeotriggerHandler(hasCustomGeotriggerHandler);
		}
		
		/*
		 *Check for changes in the location service enabled state. 
		 */
		
		//Get current state
		Option<Boolean> locationServiceWasEnabled = this.internalSettingsDao.locationServicesEnabled();
		// The stored flag may be empty on the first run; the live flag is always a plain boolean.
		boolean locationServiceIsEnabled = this.locationDao.locationServiceEnabled();
		
		// An empty stored flag counts as a change, so the first check always logs one event and
		// stores the flag.
		if (locationServiceWasEnabled.isEmpty() || locationServiceWasEnabled.get() != locationServiceIsEnabled)
		{
			Logger.debug(LOG_TAG,"Location services state changed; logging event and saving new state.");
			
			//Creating hashmap for event info
			Map<String, String> eventInfo = new HashMap<String, String>(2);
			eventInfo.put("current",locationServiceIsEnabled ? "enabled" : "disabled");
			// With no stored flag "previous" is "unknown"; for example, stored true and now false
			// gives current "disabled" and previous "enabled".
			eventInfo.put("previous",locationServiceWasEnabled.isEmpty() ? "unknown" : locationServiceWasEnabled.get() ? "enabled" : "disabled");
			
			//Log the event
			this.eventDao.log(this.uuidDao.randomUUIDAsString(), "location_services_state",this.clockDao.now(), eventInfo);
			
			//Save the current state:
			this.internalSettingsDao.setLocationServicesEnabled(locationServiceIsEnabled);
		}
	}
	
	/**
	 * A null argument throws NullPointerException when the Boolean is unboxed.
	 */
	private String boolToString(Boolean bool)
	{
		return bool ? "yes" : "no" ;
	}
}
