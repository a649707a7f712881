/*
 * Receives the result of ConsentManager.requestUserConsent: either the fetched status or an error
 * message.
 */
package renbefen.cloud.consent;

public interface ConsentStatusListener {
    void onUserConsentStatusUpdate(int status);

    void onUserConsentStatusUpdateFailed(String error);
}
