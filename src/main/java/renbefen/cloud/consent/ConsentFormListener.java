/*
 * Callback base class with empty default methods, so clients override only the consent form events
 * they need.
 */
package renbefen.cloud.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {}

    public void onConsentFormOpened() {}

    public void onConsentFormClosed(int status) {}

    public void onConsentFormError(String message) {}
}
