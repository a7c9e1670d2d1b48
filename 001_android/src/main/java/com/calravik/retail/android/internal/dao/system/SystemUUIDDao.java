/*
 * Produces random UUIDs as 36-character hyphenated strings, a new one per call.
 */
package com.calravik.retail.android.internal.dao.system;

import com.calravik.retail.android.internal.dao.UUIDDao;

import java.util.UUID;

public final class SystemUUIDDao implements UUIDDao {
    @Override
    public String randomUUIDAsString() {
        return UUID.randomUUID().toString();
    }
}
