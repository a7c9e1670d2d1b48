/*
 * Sends collected events to the backend and, in the combined call, loads notification settings
 * back, turning every outcome into a call on the caller's callback. Each call converts events into
 * messages timed relative to the clock. It wraps them with the device id and the other fields in a
 * command, marshals that to JSON and issues a PUT to the prefix plus the endpoint name through
 * HttpDao, with the public key as the Basic password. Response handlers unmarshal the body: a
 * server success becomes the success callback, while server errors, non-2xx replies, parse
 * failures and transport exceptions end in the failure callback.
 */
package com.calravik.retail.android.internal.dao.http;

import com.calravik.retail.android.internal.dao.ClockDao;
import com.calravik.retail.android.internal.dao.DeviceIdDao;
import com.calravik.retail.android.internal.dao.PlotBackendDao;
import com.calravik.retail.android.internal.dao.http.marshaller.CommandMarshaller;
import com.calravik.retail.android.internal.dao.http.marshaller.MarshallerException;
import com.calravik.retail.android.internal.dao.http.marshaller.ResponseUnmarshaller;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.Location;
import com.calravik.retail.android.internal.model.commands.EventMessage;
import com.calravik.retail.android.internal.model.commands.StoreEventsAndLoadNotificationsCommand;
import com.calravik.retail.android.internal.model.commands.StoreEventsCommand;
import com.calravik.retail.android.internal.model.responses.LoadNotificationResponse;
import com.calravik.retail.android.internal.model.responses.ServiceResponse;
import com.calravik.retail.android.internal.model.responses.TypedServiceResponse;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HttpPlotBackendDao implements PlotBackendDao {
	
    //Logging
    private static final String LOG_TAG = "Plot/HttpPlotBackendDao";

	//0 items
	private final Map<String, String> extraHeaders;

	private final HttpDao httpDao;
	private final ClockDao clockDao;
	private final DeviceIdDao deviceIdDao;

	/**
	 * Base URI string to which endpoint paths are appended as-is; for example, prefix P gives
	 * P/storeEvents.
	 */
	private final String prefix;

	public HttpPlotBackendDao(HttpDao httpDao, ClockDao clockDao, DeviceIdDao deviceIdDao, String prefix) {
		this.httpDao = httpDao;
		this.clockDao = clockDao;
        this.deviceIdDao = deviceIdDao;
        this.prefix = prefix;

        extraHeaders = Collections.emptyMap();
	}

    /**
     * The public key goes in the password slot with an empty username, so the Authorization header
     * encodes :publicKey.
     */
    private HttpRequest.Credentials createCredentials(String publicKey) {
        //Username is empty string
        return new HttpRequest.Credentials("", publicKey);
    }

	/**
	 * Reports the given events to the storeEvents endpoint. The same event set is handed back in
	 * both the success and the failure callbacks.
	 */
	@Override
	public void sendEvents(final Set<Event> events, Option<String> advertisingId, Option<Boolean> advertisingOptOut, Map<String, String> properties, final SendEventsCallback callback, Option<String> publicKey) {

		// With no public key nothing is sent, yet the events are reported as sent through the
		// success callback.
		if (publicKey.isEmpty()) {
            Logger.debug(LOG_TAG, "Cannot sendEvents, no publicKey set");
            callback.sendEventsSuccess(events);
            return;
        }

        try {
            // A malformed prefix throws URISyntaxException, which is caught at the end and passed
            // to the failure callback before any request is made.
            URI uri = new URI(this.prefix + "/storeEvents");

            List<EventMessage> eventMessages = getEventMessages(events);

            final StoreEventsCommand command = new StoreEventsCommand(
                    deviceIdDao.getDeviceId(),
                    eventMessages,
                    advertisingId,
                    advertisingOptOut,
                    properties);

            String body = CommandMarshaller.marshallStoreEventsCommand(command);

            HttpRequest request = new HttpRequest(uri, HttpRequest.Method.PUT, new Some(createCredentials(publicKey.get())), extraHeaders, new Some(body));
            HttpRequestCallback httpCallback = new HttpRequestCallback() {
                @Override
                public void handleSuccess(HttpResponse httpResponse) {

                    // A 2xx reply can still hold a server-side failure flag. That case is thrown
                    // as HttpException so it reaches the same failure call as a parse error.
                    try {
                        String body = httpResponse.getBody();
                        ServiceResponse response = ResponseUnmarshaller.unmarshallResponse(body);
                        if (response.isSuccess()) {
                            callback.sendEventsSuccess(events);
                        } else {
                            throw new HttpException(response.getErrorMessage(), response.getErrorCode());
                        }

                    } catch (Exception e) {
                        callback.sendEventsFailure(events, e);
                    }
                }

                @Override
                public void handleFailure(Option<HttpResponse> httpResponseOption, Option<Exception> t) {

                    try {
                        // A response is present for non-2xx replies, and its body is parsed for
                        // the server's error message and code. A body that cannot be parsed fails
                        // inside unmarshallResponse and is reported as that exception.
                        if (!httpResponseOption.isEmpty()) {
                            // get the response error
                            String body = httpResponseOption.get().getBody();
                            ServiceResponse response = ResponseUnmarshaller.unmarshallResponse(body);
                            throw new HttpException(response.getErrorMessage(), response.getErrorCode());
                        }
                        // no response
                        else {
                            // take the cause exception
                            throw t.get();
                        }
                    } catch (Exception e) {
                        callback.sendEventsFailure(events, e);
                    }
                }
            };

            httpDao.performHttpRequest(request, httpCallback);

        } catch (URISyntaxException e) {
            callback.sendEventsFailure(events, e);
        }
	}

	/**
	 * Like sendEvents, but it also sends location, accuracy, the known beacon notification version
	 * and a capability list to storeEventsAndLoadNotifications. It returns the parsed notification
	 * settings.
	 */
	@Override
    public void sendEventsAndLoadNotifications(final Set<Event> events,
                                               final Location location,
                                               float accuracy,
                                               final Option<Long> beaconNotificationVersion,
                                               Option<String> advertisingId,
                                               Option<Boolean> advertisingOptOut,
                                               Map<String, String> properties,
                                               final SendEventsAndLoadNotificationsCallback callback,
                                               final Option<String> publicKey,
                                               boolean supportsBeacons) {

		// Without a key, success is reported with the events, an empty geofence list, every
		// optional setting empty and the empty key passed back.
		if (publicKey.isEmpty()) {
            Logger.debug(LOG_TAG, "Cannot sendEventsAndLoadNotifications, no publicKey set");
            callback.sendEventsAndLoadNotificationsSuccess(
                    events,
                    new ArrayList<>(),
                    None.<Integer>getInstance(),
                    None.getInstance(),
                    None.<Long>getInstance(),
                    None.<String>getInstance(),
                    None.<Integer>getInstance(),
                    None.<Integer>getInstance(),
                    None.<Boolean>getInstance(),
                    publicKey);
            return;
        }

        try {
            URI uri = new URI(this.prefix + "/storeEventsAndLoadNotifications");

            List<EventMessage> eventMessages = getEventMessages(events);

            final List<String> capabilities;
            //If beacons are supported, advertise capability
            if (supportsBeacons) {
                // DEFAULT_CAPABILITIES is copied before beacon is added, so the shared default
                // list itself is not changed.
                capabilities = new ArrayList<>(StoreEventsAndLoadNotificationsCommand.DEFAULT_CAPABILITIES);
                capabilities.add("beacon");
            } else {
                capabilities = StoreEventsAndLoadNotificationsCommand.DEFAULT_CAPABILITIES;
            }

            final StoreEventsAndLoadNotificationsCommand command = new StoreEventsAndLoadNotificationsCommand(
                    deviceIdDao.getDeviceId(),
                    eventMessages,
                    location,
                    accuracy,
                    beaconNotificationVersion,
                    advertisingId,
                    advertisingOptOut,
                    properties,
                    capabilities);

            String body = CommandMarshaller.marshallStoreEventsAndLoadNotificationsCommand(command);
            // Built the same way as in sendEvents: a PUT with public-key credentials, the empty
            // extra headers and the marshalled JSON body.
            HttpRequest request = new HttpRequest(uri, HttpRequest.Method.PUT, new Some(createCredentials(publicKey.get())), extraHeaders, new Some(body));

            HttpRequestCallback httpCallback = new HttpRequestCallback() {
                @Override
                public void handleSuccess(HttpResponse httpResponse) {

                    try {
                        String body = httpResponse.getBody();
                        TypedServiceResponse<LoadNotificationResponse> response = ResponseUnmarshaller.unmarshallTypedResponse(body,
                                ResponseUnmarshaller.VERSION_2_RESPONSE_UNMARSHALLER);
                        if (response.isSuccess()) {
                            // A successful typed response is taken to contain a result. Its fields
                            // are passed on together with the public key used for this request.
                            LoadNotificationResponse loadNotificationResponse = response.getResult().get();
                            callback.sendEventsAndLoadNotificationsSuccess(events,
                                    loadNotificationResponse.getGeofenceNotifications(),
                                    loadNotificationResponse.getCooldownOverride(),
                                    loadNotificationResponse.getBeaconNotifications(),
                                    loadNotificationResponse.getBeaconNotificationVersion(),
                                    loadNotificationResponse.getBeaconUuid(),
                                    loadNotificationResponse.getNotificationSearchDistance(),
                                    loadNotificationResponse.getSuspendInterval(),
                                    loadNotificationResponse.getStoreEvents(),
                                    publicKey);
                        } else {
                            throw new HttpException(response.getErrorMessage(), response.getErrorCode());
                        }

                    } catch (Exception e) {
                        callback.sendEventsAndLoadNotificationsFailure(events, e);
                    }
                }

                @Override
                public void handleFailure(Option<HttpResponse> httpResponseOption, Option<Exception> t) {
                    try {
                        if (!httpResponseOption.isEmpty()) {
                            // get the response error
                            String body = httpResponseOption.get().getBody();
                            // Unlike sendEvents, a body that is not a service response still
                            // yields an HttpException, with the raw body as message and the HTTP
                            // status as code. For example, body Oops with status 502 gives
                            // Oops<502>.
                            try {
                                ServiceResponse response = ResponseUnmarshaller.unmarshallResponse(body);
                                throw new HttpException(response.getErrorMessage(), response.getErrorCode());
                            } catch (MarshallerException e) {
                                throw new HttpException(new Some<>(body), new Some<>(Integer.toString(httpResponseOption.get().getResponseCode())));
                            }
                        }

                        // no response
                        else {
                            // take the cause exception
                            throw t.get();
                        }
                    } catch (Exception e) {
                        callback.sendEventsAndLoadNotificationsFailure(events, e);
                    }
                }
            };

            httpDao.performHttpRequest(request, httpCallback);

        } catch (URISyntaxException e) {
            callback.sendEventsAndLoadNotificationsFailure(events, e);
        }
	}

    /**
     * Converts absolute event times into whole seconds before now. The clock is read once, so
     * every event in the batch uses the same reference.
     */
    private List<EventMessage> getEventMessages(Set<Event> events) {

        ArrayList<EventMessage> eventMessages = new ArrayList<>(events.size());

        long now = clockDao.now().getTime();

        for(Event event : events) {
            long msAgo = now - event.getTime().getTime();
            // Integer division truncates: now at 100500 ms and an event at 98000 ms give 2500 ms,
            // which is sent as 2 seconds.
            int secondsAgo = (int)(msAgo / 1000);

            EventMessage eventMessage = new EventMessage(event.getId(), event.getType(), secondsAgo, event.getExtra());
            eventMessages.add(eventMessage);
        }

        return eventMessages;
    }
}
