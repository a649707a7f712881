/*
 * Differs from the loader only in the /banner/reload path and the extra reload_data field, which
 * it takes from its builder.
 */
package renbefen.cloud.runnables;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reload of a shown banner; the server picks the next creative from the reload data it gave.
 */
public final class PostRequestDataReloader extends CancellablePostRequest {

    private final String reloadData;

    private PostRequestDataReloader(Builder builder) {
        super(builder);
        this.reloadData = builder.reloadData;
    }

    @Override
    String getPath() {
        return "/banner/reload";
    }

    @Override
    void addRequestData(JSONObject jsonObject) throws JSONException {
        // A null reloadData makes JSONObject.put remove the key, so the request is sent without
        // reload_data.
        jsonObject.put("reload_data", reloadData);
    }

    public static final class Builder extends CancellablePostRequest.Builder<Builder> {
        private String reloadData;

        @Override
        Builder self() {
            return this;
        }

        /**
         * Declared on the concrete builder, so it returns this and chains with the shared setters
         * in any order.
         */
        public Builder setReloadData(String reloadData) {
            this.reloadData = reloadData;
            return this;
        }

        public PostRequestDataReloader build() {
            return new PostRequestDataReloader(this);
        }
    }
}
