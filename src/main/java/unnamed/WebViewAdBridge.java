/*
 * Contract for creating ad sessions around a WebView, registering an ad view with a session,
 * starting a session, and initializing with a Context. The extended creation method takes one more
 * string value than createSession.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

public interface WebViewAdBridge {
    void startSession(AdSessionHandle session);

    void registerAdView(AdSessionHandle session, View view);

    AdSessionHandle createSession(String version, WebView webView, String firstValue, String secondValue, String thirdValue,
          SessionOwner owner, SessionType type, String extra);

    AdSessionHandle createExtendedSession(String version, WebView webView, String firstValue, String secondValue, String thirdValue,
          String fourthValue, SessionOwner owner, SessionType type, String extra);

    boolean initialize(Context context);
}
