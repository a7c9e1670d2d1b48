/*
 * Provides a stable device id, generating a random UUID string on first request and storing it in
 * internal settings so later calls return the same value.
 */
package com.calravik.retail.android.internal.dao.system;

import com.calravik.retail.android.internal.dao.DeviceIdDao;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.dao.UUIDDao;
import com.calravik.retail.android.internal.util.Option;

public final class SystemDeviceIdDao implements DeviceIdDao {
	
	private final UUIDDao uuidDao;
	private final InternalSettingsDao internalSettingsDao;
	
	public SystemDeviceIdDao(UUIDDao uuidDao, InternalSettingsDao internalSettingsDao) {
		this.uuidDao = uuidDao;
		this.internalSettingsDao = internalSettingsDao;
	}

	@Override
	public String getDeviceId() {
		Option<String> deviceIdFromSettings = internalSettingsDao.getDeviceId();
		if (deviceIdFromSettings.isEmpty()) {
			String newDeviceId = uuidDao.randomUUIDAsString();
			internalSettingsDao.setDeviceId(newDeviceId);
			return newDeviceId;
		} else {
			return deviceIdFromSettings.get();
		}
	}


	/**
	 * After clearing, the next getDeviceId call generates and stores a fresh id.
	 */
	public void clearDeviceId() {
		internalSettingsDao.clearDeviceId();
	}
}
