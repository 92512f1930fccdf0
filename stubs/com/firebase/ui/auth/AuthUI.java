// Stand-in for FirebaseUI Auth (sign-in services are not rebuilt here): only the members the app calls.
// Sign-in starts signed out; no screen signs anyone in, so no sign-in result carries a user.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    /** Signs the current user out of Firebase. */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        // The returned task is already complete and no identity provider is signed out, where
        // FirebaseUI also signs out of the providers before its task completes.
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final Intent intent = new Intent("com.firebase.ui.auth.SIGN_IN");

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            String[] ids = new String[providers.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = providers.get(i).providerId;
            }
            intent.putExtra("providers", ids);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            intent.putExtra("logo", logo);
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            intent.putExtra("tos", tosUrl).putExtra("privacy", privacyPolicyUrl);
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            intent.putExtra("theme", theme);
            return this;
        }

        /**
         * The intent only names an action and carries extras, where FirebaseUI's intent starts its
         * own sign-in activity.
         */
        public Intent build() {
            return intent;
        }
    }
}
