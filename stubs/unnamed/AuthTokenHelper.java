// Stand-in for Google sign-in on the device (Play services' GoogleAuthUtil: OAuth tokens for an account), which
// can't run here. It starts signed out: getToken refuses every account until a test's own call signs one in.
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class AuthTokenHelper {
    private static final Map<String, String> tokens = new HashMap<String, String>();

    /** For tests only: the account is signed in and gets this token. */
    public static synchronized void signIn(String accountName, String token) {
        tokens.put(accountName, token);
    }

    public static synchronized String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, GoogleAuthException {
        String token = tokens.get(accountName);
        if (token == null) {
            throw new GoogleAuthException("not signed in: " + accountName);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
