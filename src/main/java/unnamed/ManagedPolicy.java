package unnamed;

import android.content.Context;

/**
 * Decides from the licence server's last answer whether the app may run. The answer is kept in the
 * settings, obfuscated; anything unreadable counts as RETRY, which doesn't allow.
 */
public class ManagedPolicy {
    public static final int LICENSED = 0x0100;
    public static final int NOT_LICENSED = 0x0231;
    public static final int RETRY = 0x0123;

    private static final String KEY = "LicenseLastResponse";

    private final Context context;
    private final ValueObfuscator obfuscator;
    private int lastResponse;

    public ManagedPolicy(Context context, ValueObfuscator obfuscator) {
        this.context = context.getApplicationContext();
        this.obfuscator = obfuscator;
        String saved = obfuscator.unobfuscate(AppPreferences.getString(this.context, KEY, null), KEY);
        int response = RETRY;
        try {
            if (saved != null)
                response = Integer.parseInt(saved);
        } catch (NumberFormatException e) {
            response = RETRY;
        }
        lastResponse = response;
    }

    public void processServerResponse(int response) {
        lastResponse = response;
        AppPreferences.putString(context, KEY, obfuscator.obfuscate(Integer.toString(response), KEY));
    }

    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
