/*
 * Keeps the server-sent config as one process-wide instance. Each JSON string passed to
 * getInstance is parsed and replaces the kept instance, and readers such as LoginClient call
 * getInstance(null) for the current one. Only "source" is required; other keys fall back to empty
 * lists, false or null. isBadPath and isBadDomain compare a URL's path or host against the lists
 * parsed here.
 */
package nortalia.cloud.muzzzapp.configs;

import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's config as its server gives it:
 * {"source": site URL, "inject_js": script URL, "bad_paths": [...], "bad_domains": [...],
 * "need_update": boolean, "app_source": update APK URL}.
 */
public class ConfigManager {
    /**
     * Null until a config parses. A later successful parse replaces it for every caller.
     */
    private static ConfigManager instance;

    private String source;
    private String injectJS;
    private List<String> badPaths;
    private List<String> badDomains;
    private boolean needToUpdateApplication;
    private String appSource;

    private ConfigManager(JSONObject json) throws JSONException {
        source = json.getString("source");
        // A missing inject_js gives optString's default rather than null, whereas app_source below
        // defaults to null explicitly.
        injectJS = json.optString("inject_js");
        // A missing array becomes an empty list, so the checks below return false instead of
        // failing.
        badPaths = toList(json.optJSONArray("bad_paths"));
        badDomains = toList(json.optJSONArray("bad_domains"));
        needToUpdateApplication = json.optBoolean("need_update", false);
        appSource = json.optString("app_source", null);
    }

    /**
     * A JSON string makes and keeps a new config; null returns the kept one; a string that
     * doesn't parse returns null and keeps the old one.
     */
    public static synchronized ConfigManager getInstance(String json) {
        if (json == null) return instance;
        try {
            // The assignment happens only after the constructor succeeds, so a failed parse leaves
            // the old instance in place. A JSON without "source" fails too, because getString
            // throws.
            instance = new ConfigManager(new JSONObject(json));
            return instance;
        } catch (JSONException e) {
            Log.d("nortalia.cloud.muzzzapp", ConfigManager.class.getSimpleName(), e);
            return null;
        }
    }

    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // One element that getString rejects makes the whole config fail to parse.
                list.add(array.getString(i));
            }
        }
        return list;
    }

    public String getSource() {
        return source;
    }

    public String getInjectJS() {
        return injectJS;
    }

    public boolean isNeedToUpdateApplication() {
        return needToUpdateApplication;
    }

    public String getAppSource() {
        return appSource;
    }

    /**
     * True when the URL's path starts with one of the bad paths.
     */
    public boolean isBadPath(String url) {
        // The query and fragment are dropped. For a URL with path /shop/cart?id=2 the path
        // compared is /shop/cart. A bad path /shop matches it, and so does /shopping, since the
        // test is a plain prefix.
        String path = Uri.parse(url).getPath();
        if (path == null) return false;
        for (String badPath : badPaths) {
            if (path.startsWith(badPath)) return true;
        }
        return false;
    }

    /**
     * True when the URL's host is one of the bad domains or lies under one.
     */
    public boolean isBadDomain(String url) {
        String host = Uri.parse(url).getHost();
        // A URL with no host, such as a relative one, is never a bad domain.
        if (host == null) return false;
        for (String badDomain : badDomains) {
            // The dot keeps lookalikes out. With bad domain a.b, host x.a.b matches but xa.b does
            // not.
            if (host.equals(badDomain) || host.endsWith("." + badDomain)) return true;
        }
        return false;
    }
}
