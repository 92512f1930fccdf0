/*
 * Holds a web view host and a visibility flag. When run, it passes the host,
 * "windowVisibilityChanged" and the pair isVisible and the flag as text to WebViewHost.callScript.
 */
package unnamed;

public final class VisibilityChangeRunnable implements Runnable {
    public final WebViewHost webView;
    public final boolean visible;

    public VisibilityChangeRunnable(WebViewHost webView, boolean visible) {
        this.webView = webView;
        this.visible = visible;
    }

    @Override
    public final void run() {
        WebViewHost.callScript(
                this.webView,
                "windowVisibilityChanged",
                new String[]{"isVisible", String.valueOf(this.visible)}
        );
    }
}
