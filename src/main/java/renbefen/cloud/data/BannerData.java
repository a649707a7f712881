/*
 * Turns a banner configuration JSON string into a value object, and its getters turn raw strings
 * into Android Gravity flags and booleans. parse reads required keys with get* calls, so a missing
 * key throws JSONException, and optional keys with opt* defaults. It then fills a fresh instance
 * through a private inner Builder whose setters write straight into that enclosing instance. The
 * only state that changes after parsing is the link-used flag.
 */
package renbefen.cloud.data;

import android.text.TextUtils;
import android.view.Gravity;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerData {

    /**
     * Holds the raw required "height"; isFullScreen and getRealHeight read it even when p_height
     * overrides it.
     */
    private int bannerHeight;

    /**
     * Is 0 when "p_height" is absent; any positive value takes precedence in getBannerHeight.
     */
    private int bannerPHeight;

    /**
     * Becomes an empty string when "position" is absent, and getBannerGravity maps that to TOP.
     */
    private String bannerPosition;

    /**
     * Stores the "scroll" key, which defaults to true; isInterceptTouch returns its negation.
     */
    private boolean bannerInterceptTouch;

    private String bannerOpenIn;

    private String bannerResourceUrl;

    /**
     * Is null when "confirm_show_url" is absent, because of the explicit null fallback.
     */
    private String bannerShowConfirmUrl;

    /**
     * Is -1 when "close" has no "delay".
     */
    private int closeButtonDelay;

    private int closeButtonVSize;

    private int closeButtonHSize;

    private boolean closeButtonAnimated;

    private String closeButtonUrl;

    private String closeButtonPosition;

    private String bannerData;

    private String reloadData;

    private int autoReload;

    /* Internal information */
    private boolean banner_link_was_used = false;

    /**
     * Private, so instances come only from parse.
     */
    private BannerData() {
    }

    public static BannerData parse(String jsonData) throws JSONException {

        // A null or empty string is rejected with IllegalArgumentException before JSON parsing;
        // malformed JSON then throws JSONException.
        if (jsonData == null)
            throw new IllegalArgumentException("Json string is null");

        if (TextUtils.isEmpty(jsonData))
            throw new IllegalArgumentException("Json string is empty");

        JSONObject lObject = new JSONObject(jsonData);
        // height, banner_data, resource, close and reload_data are required; every other key has a
        // default.
        int height = lObject.getInt("height");
        int pHeight = lObject.optInt("p_height");
        String position = lObject.optString("position");
        boolean interceptTouch = lObject.optBoolean("scroll", true);
        String data = lObject.getString("banner_data");
        String openIn = lObject.optString("open_in");
        String resourceUrl = lObject.getString("resource");
        String showConfirmUrl = lObject.optString("confirm_show_url", null);

        JSONObject closeButtonJ = lObject.getJSONObject("close");

        // An empty "close" object gives delay -1, vsize 45, hsize 40, pos TOP_LEFT, an empty url
        // and animate false.
        int closeButtonDelay = closeButtonJ.optInt("delay", -1);
        int closeButtonVSize = closeButtonJ.optInt("vsize", 45);
        int closeButtonHSize = closeButtonJ.optInt("hsize", 40);
        String closeButtonPosition = closeButtonJ.optString("pos", "TOP_LEFT");
        String closeButtonUrl = closeButtonJ.optString("url");
        boolean closeButtonAnimated = closeButtonJ.optBoolean("animate", false);

        String reloadData = lObject.getString("reload_data");
        // Defaults to 40 when "auto_reload" is absent.
        int autoReload = lObject.optInt("auto_reload", 40);

        // getString never returns null here, so in practice this rejects a "resource" value that
        // is an empty string.
        if (resourceUrl == null || TextUtils.isEmpty(resourceUrl)) {
            throw new IllegalArgumentException("Banner resource is available");
        }

        return BannerData.newBuilder()
                .setBannerData(data)
                .setBannerHeight(height)
                .setBannerPHeight(pHeight)
                .setBannerPosition(position)
                .setBannerInterceptTouch(interceptTouch)
                .setBannerOpenIn(openIn)
                .setBannerResourceUrl(resourceUrl)
                .setBannerShowConfirmUrl(showConfirmUrl)
                .setCloseButtonDelay(closeButtonDelay)
                .setCloseButtonVSize(closeButtonVSize)
                .setCloseButtonHSize(closeButtonHSize)
                .setCloseButtonPosition(closeButtonPosition)
                .setCloseButtonUrl(closeButtonUrl)
                .setCloseButtonAnimated(closeButtonAnimated)
                .setReloadData(reloadData)
                .setAutoReload(autoReload)
                .build();
    }

    private static Builder newBuilder() {
        // Binds the inner Builder to a brand-new instance, so each builder chain fills exactly one
        // object.
        return (new BannerData()).new Builder();
    }

    public String getBannerShowConfirmUrl() {
        return this.bannerShowConfirmUrl;
    }

    public int getBannerHeight() {
        // With p_height 250 and height 100 this returns 250; with p_height absent (0), it returns
        // 100.
        if (this.bannerPHeight > 0) {
            return this.bannerPHeight;
        }
        return this.bannerHeight;
    }

    public boolean isInterceptTouch() {
        // A config with "scroll": true, or no scroll key, yields false here.
        return !this.bannerInterceptTouch;
    }

    public String getBannerResourceUrl() {
        return this.bannerResourceUrl;
    }

    public int getBannerGravity() {
        // The match is case-sensitive, and any value other than the three names, including the
        // empty default, gives TOP.
        switch (this.bannerPosition) {
            case "TOP":
                return Gravity.TOP;
            case "CENTER":
                return Gravity.CENTER;
            case "BOTTOM":
                return Gravity.BOTTOM;
            default:
                return Gravity.TOP;
        }
    }

    public boolean isOpenInBrowser() {
        // Only the exact value "webview" returns false; an empty or unknown value opens in the
        // browser.
        switch (bannerOpenIn) {
            case "browser":
                return true;
            case "webview":
                return false;
            default:
                return true;
        }
    }

    public int getRealHeight() {
        return bannerHeight;
    }

    public boolean isFullScreen() {
        // Compares the raw height, so height 100 counts as full screen even when a positive
        // p_height is set.
        return bannerHeight == 100;
    }

    /**
     * Banner link was used, it needed to be marked
     */
    public void setWasUsed() {
        this.banner_link_was_used = true;
    }

    public boolean isWasUsed() {
        return banner_link_was_used;
    }

    public int getCloseDelay() {
        return closeButtonDelay;
    }

    public int getCloseHSize() {
        return closeButtonHSize;
    }

    public int getCloseVSize() {
        return closeButtonVSize;
    }

    public int getCloseGravity() {
        // START and END follow layout direction, so these corners swap in right-to-left layouts;
        // unknown values fall back to top-start.
        switch (this.closeButtonPosition) {
            case "BOTTOM_LEFT":
                return Gravity.START | Gravity.BOTTOM;
            case "BOTTOM_RIGHT":
                return Gravity.END | Gravity.BOTTOM;
            case "TOP_RIGHT":
                return Gravity.END | Gravity.TOP;
            case "TOP_LEFT":
            default:
                return Gravity.START | Gravity.TOP;
        }
    }

    public String getCloseUrl() {
        return closeButtonUrl;
    }

    public boolean isCloseAnimated() {
        return this.closeButtonAnimated;
    }

    public String getBannerData() {
        return bannerData;
    }

    public String getReloadData() {
        return reloadData;
    }

    public int getAutoReload() {
        return autoReload;
    }

    /**
     * Each setter assigns directly into the enclosing BannerData and returns the builder for
     * chaining.
     */
    private final class Builder {

        private Builder setBannerData(String data) {
            BannerData.this.bannerData = data;
            return this;
        }

        private Builder setBannerHeight(int height) {
            BannerData.this.bannerHeight = height;
            return this;
        }

        private Builder setBannerPHeight(int pHeight) {
            BannerData.this.bannerPHeight = pHeight;
            return this;
        }

        private Builder setBannerPosition(String position) {
            BannerData.this.bannerPosition = position;
            return this;
        }

        private Builder setBannerInterceptTouch(boolean interceptTouch) {
            BannerData.this.bannerInterceptTouch = interceptTouch;
            return this;
        }

        private Builder setBannerResourceUrl(String url) {
            BannerData.this.bannerResourceUrl = url;
            return this;
        }

        private Builder setBannerShowConfirmUrl(String url) {
            BannerData.this.bannerShowConfirmUrl = url;
            return this;
        }

        private Builder setBannerOpenIn(String openIn) {
            BannerData.this.bannerOpenIn = openIn;
            return this;
        }

        private Builder setCloseButtonDelay(int delay) {
            BannerData.this.closeButtonDelay = delay;
            return this;
        }

        private Builder setCloseButtonVSize(int vSize) {
            BannerData.this.closeButtonVSize = vSize;
            return this;
        }

        private Builder setCloseButtonHSize(int hSize) {
            BannerData.this.closeButtonHSize = hSize;
            return this;
        }

        private Builder setCloseButtonUrl(String url) {
            BannerData.this.closeButtonUrl = url;
            return this;
        }

        private Builder setCloseButtonAnimated(boolean animated) {
            BannerData.this.closeButtonAnimated = animated;
            return this;
        }

        private Builder setCloseButtonPosition(String position) {
            BannerData.this.closeButtonPosition = position;
            return this;
        }

        private Builder setReloadData(String data) {
            BannerData.this.reloadData = data;
            return this;
        }

        private Builder setAutoReload(int reload) {
            BannerData.this.autoReload = reload;
            return this;
        }

        private BannerData build() {
            // Returns the enclosing object itself, already filled by the setters, rather than a
            // copy.
            return BannerData.this;
        }
    }
}
