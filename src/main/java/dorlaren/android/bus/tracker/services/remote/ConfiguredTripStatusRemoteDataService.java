/*
 * Asks the server for the live status of one configured trip between two stops, at a departure
 * time on a service date. The result goes to a listener together with the caller's uniqueId. run
 * resets the error, calls loadData and picks the callback. loadData builds the query from Bundle
 * values, the device language and a fixed source of "mobile", then performs the keyed GET through
 * the base class. It maps the JSON body onto a ConfiguredTripStatus. Failures, including no
 * connectivity, are recorded with setError rather than propagated.
 */
package dorlaren.android.bus.tracker.services.remote;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.util.Locale;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import dorlaren.android.backend.remote.NetworkNotConnectedException;
import dorlaren.android.backend.remote.ServerConnectionException;
import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;

public class ConfiguredTripStatusRemoteDataService extends
        ExceptionHandlingRemoteDataService {
    public interface ConfiguredTripStatusDataLoaderListener {
        public void configuredTripStatusLoaded(ConfiguredTripStatus data, int uniqueId);

        public void configuredTripStatusLoadFailed(ConfiguredTripStatusRemoteDataService service);
    }

    private ConfiguredTripStatusDataLoaderListener listener = null;
    protected Bundle args;

    public ConfiguredTripStatusRemoteDataService(Context context,
            ConfiguredTripStatusDataLoaderListener listener, Bundle args) {
        super(context);
        this.args = args;
        this.listener = listener;
    }

    @Override
    public void run() {
        setError(null);
        ConfiguredTripStatus data = loadData();

        if (getError() == null) {
            // uniqueId comes from the request Bundle, not from the response; Bundle.getInt returns
            // 0 when the key is absent.
            this.listener.configuredTripStatusLoaded(data, args.getInt("uniqueId"));
        } else {
            this.listener.configuredTripStatusLoadFailed(this);
        }
    }

    protected ConfiguredTripStatus loadData() {
        ConfiguredTripStatus data = null;

        if (networkIsConnected()) {
            try {
                String response = null;
                maybeSetCookieManager();
                Uri.Builder builder = Uri.parse(CONFIGURED_TRIP_STATUS_URI).buildUpon();
                // Both stop ids are read as longs, and getLong returns 0 for a missing key, so an
                // absent id is sent as "0".
                builder.appendQueryParameter("departureStopExternalId",
                        Long.toString(args.getLong("departureStopExternalId")));
                builder.appendQueryParameter(
                        "destinationStopExternalId",
                        Long.toString(args
                                .getLong("destinationStopExternalId")));
                builder.appendQueryParameter("departureTime",
                        args.getString("departureTime"));
                // The Bundle key is "departureDate" but the server parameter is "serviceDate". The
                // string is passed through without reformatting.
                builder.appendQueryParameter("serviceDate",
                        args.getString("departureDate"));
                // getLanguage gives only the lowercase language code, such as "en", not a full
                // locale tag.
                builder.appendQueryParameter("locale", Locale.getDefault()
                        .getLanguage());
                // Uri.Builder encodes each appended value. It adds "?" before the first parameter,
                // so the base class can later append "&key=" directly.
                builder.appendQueryParameter("source", "mobile");
                response = mobileAppGetExecute(builder.toString(), args.getString("tdsUser"));

                // An empty body leaves the status null, and with no error set it is still reported
                // through configuredTripStatusLoaded.
                if (response != null && !"".equals(response)) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        data = mapper.readValue(response,
                                ConfiguredTripStatus.class);
                    } catch (JsonMappingException jme) {
                        throw new ServerConnectionException(jme);
                    } catch (JsonParseException jpe) {
                        throw new ServerConnectionException(jpe);
                    } catch (IOException e) {
                        throw new ServerConnectionException(e);
                    }
                }
            } catch (Exception e) {
                this.setError(e);
            }
        } else {
            this.setError(new NetworkNotConnectedException(
                    "No network connection available."));
        }
        return data;
    }
}
