// Part of the WebView's stand-in (see AppLauncher): one GET request as the WebView hands it to its client.
package stubs;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

public final class PageRequest implements WebResourceRequest {
    public final Uri url;
    public final boolean mainFrame;

    public PageRequest(String url, boolean mainFrame) {
        this.url = Uri.parse(url);
        this.mainFrame = mainFrame;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return mainFrame; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
}
