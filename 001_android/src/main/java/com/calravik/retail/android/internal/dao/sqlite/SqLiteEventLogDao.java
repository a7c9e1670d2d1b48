/*
 * Records warnings and errors as events of type "error" through the event DAO, each with a random
 * UUID id and the clock's current time; debug and info messages are dropped. Writing is deferred
 * until the database initialization service reports completion. Failures both when scheduling and
 * when writing are caught and sent to the Android log, so a logging call never throws to its
 * caller.
 */
package com.calravik.retail.android.internal.dao.sqlite;

import android.util.Log;

import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.EventDao;
import com.calravik.retail.android.internal.dao.LogDao;
import com.calravik.retail.android.internal.dao.LogDaoHelper;
import com.calravik.retail.android.internal.dao.UUIDDao;
import com.calravik.retail.android.internal.service.DatabaseInitializationCompleteCallback;
import com.calravik.retail.android.internal.service.DatabaseInitializationService;
import com.calravik.retail.android.internal.util.Option;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class SqLiteEventLogDao implements LogDao {

    private final EventDao eventDao;
    private final UUIDDao uuidDao;
    private final ClockDao clockDao;
    private final DatabaseInitializationService databaseInitializationService;

    public SqLiteEventLogDao(EventDao eventDao, UUIDDao uuidDao, DatabaseInitializationService databaseInitializationService, ClockDao clockDao) {
        this.eventDao = eventDao;
        this.uuidDao = uuidDao;
        this.clockDao = clockDao;
        this.databaseInitializationService = databaseInitializationService;
    }

    @Override
    public void debug(String domain, String message, Option<Throwable> exceptionOptional) {
        // Do not log to DB.
    }

    @Override
    public void info(String domain, String message, Option<Throwable> exceptionOptional) {
        // Do not log to DB.
    }

    @Override
    public void warn(String domain, String message, Option<Throwable> exceptionOptional) {
        log("WARN", domain, message, exceptionOptional);
    }

    @Override
    public void error(String domain, String message, Option<Throwable> exceptionOptional) {
        log("ERROR", domain, message, exceptionOptional);
    }

    /**
     * The extra map carries level ("WARN" or "ERROR"), domain, message and, when a throwable is
     * present, an "exception" entry. The outer catch covers registering the callback; the inner
     * one covers building and storing the event when the callback runs.
     */
    private void log(final String level, final String domain, final String message, final Option<Throwable> exceptionOptional) {
        try {
            databaseInitializationService.doWhenInitialized(new DatabaseInitializationCompleteCallback() {
                @Override
                public void onUpdateComplete() {
                    try {
                        HashMap<String, String> extra = new HashMap<>(4);
                        extra.put("level", level);
                        extra.put("message", message);
                        extra.put("domain", domain);

                        if (!exceptionOptional.isEmpty()) {
                            final Throwable throwable = exceptionOptional.get();

                            // Throwables not judged common by LogDaoHelper are stored with their
                            // toString line followed by the full stack trace; common ones keep
                            // only getMessage, which may be null.
                            if (!LogDaoHelper.isCommonException(throwable)) {
                                final StringWriter sw = new StringWriter();
                                sw.write(throwable.toString());
                                sw.write("\n");
                                throwable.printStackTrace(new PrintWriter(sw));
                                sw.flush();
                                sw.close();

                                extra.put("exception", sw.toString());
                            } else {
                                extra.put("exception", throwable.getMessage());
                            }
                        }

                        // Both levels share the event type "error" and are told apart by the level
                        // key. If eventDao is SqLiteEventDao, these rows count toward its error
                        // limit, so older log entries are trimmed.
                        eventDao.log(uuidDao.randomUUIDAsString(),
                                "error",
                                clockDao.now(),
                                extra);
                    } catch (Exception e) {
                        Log.e("Plot/SqLiteEventLogDao", "Failed to log event in DB (2)", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Plot/SqLiteEventLogDao", "Failed to log event in DB (1)", e);
        }
    }
}
