/*
 * Google API client for ClientTelemetry.API. The static block builds the client key, client
 * builder and Api once, and every instance uses them with the default settings. log wraps the
 * telemetry data in a LogTelemetryCall, marks the call as needing the telemetry feature with
 * automatic resolution of missing features switched off, and passes the built call to the
 * inherited g.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

public final class TelemetryClient extends GoogleApi<TelemetryOptions> implements TelemetryLogger {
    public static final int CLIENT_FLAGS;
    public static final Api.ClientKey<TelemetryServiceClient> CLIENT_KEY;
    public static final Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryOptions> CLIENT_BUILDER;
    public static final Api<TelemetryOptions> API;

    static {
        CLIENT_FLAGS = 0;
        CLIENT_KEY = new Api.ClientKey<>();
        CLIENT_BUILDER = new TelemetryClientBuilder();
        API = new Api<>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    public TelemetryClient(Context context, TelemetryOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final ResultTask<Void> log(TelemetryData data) {
        ApiCall.Builder builder = ApiCall.builder();
        builder.setFeatures(ApiFeatures.TELEMETRY);
        builder.setAutoResolveMissingFeatures(false);
        builder.setOperation(new LogTelemetryCall(data));
        return g(builder.build());
    }
}
