/*
 * Runs on an AsyncTask background thread to fetch a configuration from the server at most once a
 * day, identifying the device through query parameters and client id and secret headers. When the
 * downloaded meta id differs from the loaded one, it writes the raw body to the private file that
 * ConfigurationDownloadedFileReader reads and reloads ConfigurationManager, so the new values take
 * effect at once. Outcomes are reported to the listener as status codes.
 */
package com.raltatia.datacollection.configurations;

import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.RemoteConfigurationListener;
import com.raltatia.datacollection.exceptions.ExceptionsInterface;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigurationDownloaderTask extends AsyncTask {

    private Context context;
    private ExceptionsInterface exceptions;
    private NetworkConfiguration networkConfiguration;
    private RemoteConfigurationListener listener;

    public RemoteConfigurationDownloaderTask(Context context, ExceptionsInterface exceptions,
                                             NetworkConfiguration networkConfiguration,
                                             @NonNull RemoteConfigurationListener listener) {
        this.context = context;
        this.exceptions = exceptions;
        this.networkConfiguration = networkConfiguration;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return downloadConfiguration();
    }

    private Integer downloadConfiguration() {

        // Without a context neither the private file nor the network identifiers can be reached,
        // so the task stops with -3.
        if (context == null) {
            notifyListener(-3);
            return null;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // A missing stored time reads as 0, so the first run downloads.
        long lastDownloadTimeMillis = PreferenceManager.getPreferences().getLong("config_download_time", 0L);
        // Download at most once a day
        boolean shouldDownloadNewFile = lastDownloadTimeMillis + AlarmManager.INTERVAL_DAY < currentTimeMillis;

        if (!shouldDownloadNewFile) {
            notifyListener(-2);
            return null;
        }

        // Read before the request, so the comparison is against the configuration loaded now and
        // not one this task loads later.
        final int metaId = ConfigurationManager.getInstance().configuration.getMetaId();

        Integer status = null;
        ResponseBody responseBody = null;
        try {
            final HttpUrl.Builder httpUrlBuilder = HttpUrl.parse("https://config.example/config/back/").newBuilder()
                    .addQueryParameter("networkId", networkConfiguration.getNetworkId(context))
                    .addQueryParameter("networkSimId", networkConfiguration.getNetworkSimId(context))
                    .addQueryParameter(Installation.Invariant.DEVICE_ID.name().toLowerCase(),
                            Installation.getValue(Installation.Invariant.DEVICE_ID))
                    .addQueryParameter(Installation.Invariant.MODEL.name().toLowerCase(),
                            Installation.getValue(Installation.Invariant.MODEL))
                    .addQueryParameter(Installation.Invariant.DEVICE_ID_TIME.name().toLowerCase(),
                            Installation.getValue(Installation.Invariant.DEVICE_ID_TIME));

            // Location is optional; when present, each coordinate is rounded to at most four
            // decimals, e.g. 51.507351 becomes 51.5074.
            Location lastLocation = LocationMeasurementResult.getLastResult();
            if (lastLocation != null) {
                DecimalFormat locationFormat = new DecimalFormat("#.####");
                httpUrlBuilder.addQueryParameter("lat", locationFormat.format(lastLocation.getLatitude()))
                        .addQueryParameter("lng", locationFormat.format(lastLocation.getLongitude()));
            }

            Request request = new Request.Builder()
                    .url(httpUrlBuilder.build())
                    .addHeader("X-CLIENT-ID", exceptions.getClientId())
                    .addHeader("X-CLIENT-SECRET", exceptions.getClientSecret())
                    .addHeader("Accept", "application/json; version=1.0")
                    .get()
                    .build();
            // newBuilder derives a client with 3000 ms connect and read timeouts, leaving the
            // shared client unchanged.
            OkHttpClient client = RaltaTiaNdcSdk.getHttpClient().newBuilder()
                    .readTimeout(3000L, TimeUnit.MILLISECONDS)
                    .connectTimeout(3000L, TimeUnit.MILLISECONDS)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // Stored as soon as the server answers successfully, so a body that later fails to
                // parse still counts as the day's download; only a failed file write restores the
                // earlier time.
                PreferenceManager.setConfigDownloadTime(System.currentTimeMillis());
                responseBody = response.body();
                byte[] responseBytes = responseBody.bytes();
                final String body = new String(responseBytes);
                final JSONObject jsonBody = new JSONObject(body);
                int newMetaId = RemoteConfigurationMetaIdExtractor.extractMetaId(jsonBody);
                RemoteConfigurationMetaIdComparator comparator = new RemoteConfigurationMetaIdComparator(
                        metaId, newMetaId);
                // Any difference between the two ids counts as new; equal ids report 2 and leave
                // the stored file alone.
                boolean isNewConfigurationAvailable = comparator.newMetaId != comparator.oldMetaId;
                if (isNewConfigurationAvailable) {

                    FileOutputStream outputStream = null;
                    try {
                        // MODE_PRIVATE replaces any earlier file with the full response bytes.
                        outputStream = context.openFileOutput("default_config.json", Context.MODE_PRIVATE);
                        outputStream.write(responseBytes);
                    } catch (IOException e) {
                        // Not stored: the listener hears -1 and the next start downloads again.
                        PreferenceManager.setConfigDownloadTime(lastDownloadTimeMillis);
                        throw e;
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    // Runs after the finally block has closed the stream, so loadConfiguration
                    // reads the complete file.
                    ConfigurationManager.getInstance().loadConfiguration();
                    notifyListener(1);
                } else {
                    notifyListener(2);
                    status = 2;
                }
            } else {
                // On a non-2xx response no body is taken, so the response itself is closed; the
                // download time is untouched and the next run retries.
                response.close();
                notifyListener(-1);
            }
        } catch (IOException | JSONException | IllegalStateException ignored) {
            notifyListener(-1);
        } finally {
            // responseBody is set only on the success path, so it is closed here whether parsing,
            // comparison or writing succeeded or threw.
            if (responseBody != null) {
                responseBody.close();
            }

        }
        // Only the unchanged case sets status, so the task returns 2 or null; the listener
        // receives the full code.
        return status;
    }

    /**
     * Status codes: -3 no context, -2 downloaded within the last day, -1 request failed,
     * 1 new configuration stored, 2 configuration unchanged.
     */
    private void notifyListener(Integer status) {
        if (listener != null) {
            listener.onRemoteConfigurationReceived(status);
        }
    }
}
