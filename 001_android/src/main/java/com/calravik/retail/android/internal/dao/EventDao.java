/*
 * Declares an event store. Events are logged by name, ref and timestamp, with or without a
 * properties map, then read back as a set and deleted in batches or all together.
 */
package com.calravik.retail.android.internal.dao;

import com.calravik.retail.android.internal.model.Event;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface EventDao {
  /**
   * The TYPE_ constants are the string event names intended for the name argument of log.
   */
  String TYPE_GOT_LOCATION = "location_acquired";
  String TYPE_MATCH = "notification_sent";
  String TYPE_OPENED = "notification_viewed";
  String TYPE_GEOTRIGGER_SENT = "geotrigger_sent";
  String TYPE_GEOTRIGGER_HANDLED = "geotrigger_handled";
  String TYPE_ERROR = "error";
  String TYPE_LOCATION_SERVICES_STATE = "location_services_state";
  String TYPE_PHONE_STATE = "phone_state";

  void log(String name, String ref, Date timestamp, Map<String, String> properties);

  void log(String name, String ref, Date timestamp);

  Set<Event> findAll();

  void delete(Collection<Event> events);

  void deleteAll();
}
