/*
 * Registers the device for push messages on a topic named after the server-issued public token.
 * registerGcm first checks that Google Play Services is usable. It then reads the sender id from
 * the bundled google-services.json asset and removes the stored GCM token from the stored public
 * token's topic. Finally it fetches a fresh InstanceID token, subscribes it to the new topic and
 * saves it through InternalSettingsDao. Topics have the form /topics/<publicToken>_android, and
 * any failing step stops the sequence.
 */
package com.calravik.retail.android.internal.dao.gcm;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.calravik.retail.android.internal.dao.InternalSettingsDao;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicGcmDao implements GcmDao {
    private static final String LOG_TAG = "Plot/Gcm";
    private static final String GCM_CONFIG_FILE = "google-services.json";

    private final Context context;
    /**
     * Holds the previously stored tokens; this class only writes the GCM token back, and it only
     * reads the public token.
     */
    private InternalSettingsDao internalSettingsDao;

    public BasicGcmDao(Context context, InternalSettingsDao internalSettingsDao) {
        this.context = context;
        this.internalSettingsDao = internalSettingsDao;

    }

    /**
     * Obtains a gcm token and subscribes it to the topic of the public token.
     *
     * @param newPublicToken The publicToken already obtained from server side. This is used to register subscription with google for raw update messages.
     */
    @Override
    public void registerGcm(String newPublicToken) {

        // Without Play Services the method returns before any stored token or topic subscription
        // changes.
        if(!checkPlayServices())
            return;

        // Both previous values are read before anything changes, so the unsubscribe below targets
        // the old token and topic pairing rather than the new public token passed in.
        Option<String> oldPublicToken = internalSettingsDao.getPublicToken();
        Option<String> oldGcmToken = internalSettingsDao.getGcmToken();

        try {
            //get gcm token from google
            String senderId = getSenderId();
            // A missing or unreadable config file yields null, and the failure has already been
            // logged inside getSenderId. Registration then ends with no topic changes.
            if (senderId == null)
                return;

            //unregister topic with old token
            unsubscribeTopics(oldGcmToken, oldPublicToken);

            // getToken performs network I/O and blocks. By this point the old topic has already
            // been left, and that step is skipped when either old value is absent.
            InstanceID instanceID = InstanceID.getInstance(context);
            String token = instanceID.getToken(senderId, "GCM", null);
            Logger.info(LOG_TAG, "GCM Registration Token: " + token);

            //register with new token
            subscribeTopics(token, newPublicToken);

            // Saved only after the subscribe succeeded. If subscribing throws, the previously
            // stored GCM token stays in place.
            internalSettingsDao.setGcmToken(token);
        } catch (Exception ex) {
            // Exceptions from the InstanceID or pub/sub calls are only logged, so the caller
            // receives no signal that registration failed.
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to complete gcm token refresh.", ex);
        }
    }

    /**
     * Method checks if Google Play Services is available and we can use QuickSync.
     *
     * @return true if Google Play Services is available and false otherwise.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if(resultCode != ConnectionResult.SUCCESS){
            Logger.developerDebug(context, LOG_TAG, "Unable to find Google Play Services, make sure you are using the latest version. Quicksync is now disabled.");
            return false;
        }

        return true;
    }

    /**
     * Reads the whole config asset into memory in 512-byte chunks. A FileNotFoundException from
     * open propagates, so getSenderId can treat a missing file separately.
     */
    private static byte[] getBytesFromFile (AssetManager assetManager) throws IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        InputStream is = assetManager.open(GCM_CONFIG_FILE);

        try {
            byte[] buffer = new byte[0x200];
            int read = 0;

            while ((read = is.read(buffer)) >= 0)
                os.write(buffer, 0, read);
        } finally {
            // A failure while closing is ignored so it cannot replace the data already read or an
            // exception thrown by the loop.
            try {
                is.close();
            } catch (IOException ignore) { }
        }

        return os.toByteArray();
    }

    /**
     * Reads and parses google services config file for sender id.
     *
     * @return the sender id, or null if it could not be read.
     */
    private String getSenderId() {

        AssetManager assetManager = context.getAssets();
        try {
            byte[] formArray = getBytesFromFile(assetManager);

            // The asset is decoded as UTF-8. A missing project_info object or project_number key
            // throws JSONException, which makes this method return null.
            JSONObject gcmConfig = new JSONObject(new String(formArray, "UTF-8"));
            return gcmConfig.getJSONObject("project_info").getString("project_number");

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file is logged as a developer notice rather than an error.
            Logger.developerDebug(context, LOG_TAG, "No config file found for GCM. QuickSync disabled");
            return null;
        } catch (JSONException e) {
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Invalid JSON format in google services config file.", e);
            return null;
        } catch (IOException e) {
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Failed to read google services config file.", e);
            return null;
        } catch (Exception e) {
            Logger.publicErrorWithThrowable(context, LOG_TAG, "Unhandled exception in getting sender id for quicksync.", e);
            return null;
        }
    }

    /**
     * Both stored values are needed to name the old subscription. With either one absent the call
     * does nothing.
     */
    private void unsubscribeTopics(Option<String> token, Option<String> publicToken) throws IOException {

        GcmPubSub pubSub = GcmPubSub.getInstance(context);
        if ( token.isEmpty() || publicToken.isEmpty()) {
            return;
        }
        pubSub.unsubscribe(token.get(), "/topics/" + publicToken.get() + "_android");
    }

    private void subscribeTopics(String token, String publicToken) throws IOException {

        GcmPubSub pubSub = GcmPubSub.getInstance(context);
        // Uses the same topic format that unsubscribeTopics removes; for example, public token abc
        // gives /topics/abc_android.
        pubSub.subscribe(token,"/topics/" + publicToken + "_android", null);
        Logger.debug(LOG_TAG, "Subscribed to GCM topic " + publicToken);
    }
}
