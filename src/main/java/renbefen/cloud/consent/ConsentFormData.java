/*
 * Holds the form page path and the form data string parsed from the server's JSON reply. parse
 * throws IllegalArgumentException on null input and JSONException when "form_url" or "form_data"
 * is missing.
 */
package renbefen.cloud.consent;

import org.json.JSONException;
import org.json.JSONObject;

class ConsentFormData {
    final String formUrl;
    final String formData;

    private ConsentFormData(String url, String data) {
        this.formUrl = url;
        this.formData = data;
    }

    static ConsentFormData parse(String src) throws JSONException {
        if(src == null) throw new IllegalArgumentException();
        JSONObject object = new JSONObject(src);
        String url = object.getString("form_url");
        String data = object.getString("form_data");
        return new ConsentFormData(url, data);
    }
}
