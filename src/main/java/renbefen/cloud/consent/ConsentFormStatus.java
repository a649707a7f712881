/*
 * A consent form's progress: NOT_READY at first and after a main-frame error, LOADING while
 * fetching, and LOADED once the page reports complete.
 */
package renbefen.cloud.consent;

public enum ConsentFormStatus {
    /**
     * The Consent Form is in initializing state and not ready.
     */
    NOT_READY,

    /**
     * The Consent Form is in loading state.
     */
    LOADING,

    /**
     * The Consent Form successfully loaded.
     */
    LOADED
}
