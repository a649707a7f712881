/*
 * A process-wide singleton that holds the session consent status and the under-age flag and sends
 * status changes to the server. All network work, both status requests and status uploads, runs in
 * order on one single-thread executor owned by the instance. Statuses chosen in the consent form
 * are uploaded as type "user"; statuses the app sets through setUserConsentStatus are uploaded as
 * type "publisher".
 */
package renbefen.cloud.consent;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConsentManager {
    /**
     * Because the manager is a singleton, this one executor serves every request and upload in the
     * process.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public static final int NON_PERSONALIZED = -1;

    public static final int PERSONALIZED = 1;

    public static final int AD_FREE = 2;

    /**
     * 0 is also currentStatus before any status is set and what ConsentData returns when nothing
     * is stored.
     */
    static final int UNKNOWN = 0;

    @IntDef({NON_PERSONALIZED, PERSONALIZED, AD_FREE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }

    private int currentStatus ;
    private static final String PUBLISHER = "publisher";
    private static final String USER = "user";
    private Context context;
    private static ConsentManager instance;
    private boolean underAgeOfConsent = false;
    private String app_id = null;

    private ConsentManager(Context ctx) {
        this.context = ctx;
    }

    /**
     * The context from the first call is kept for the life of the process; contexts from later
     * calls are ignored.
     */
    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    /**
     * The fetched result is only forwarded to statusListener and never stored in currentStatus;
     * with a null listener it is dropped.
     */
    public void requestUserConsent(@NonNull String appId, final ConsentStatusListener statusListener) {
       final ConsentStatusReciever recv = new ConsentStatusReciever.Builder()
                .setAppId(appId)
                .setContext(context)
                .withListener(new StatusRecieverListener() {
                    @Override
                    public void onStatusReceivedSuccesful(int status) {
                        if(statusListener != null) statusListener.onUserConsentStatusUpdate(status);
                    }

                    @Override
                    public void onStatusReceicedFailed(String msg) {
                        if(statusListener != null) statusListener.onUserConsentStatusUpdateFailed(msg);
                    }
                }).build();

        executorService.execute(recv);
    }

    /**
     * Changes only the in-memory status; ConsentForm writes the persisted copy separately through
     * ConsentData.
     */
    synchronized void setSessionConsentStatus(int status){
        this.currentStatus = status;
    }

    synchronized void confirmUserConsentStatus(String appid, int status) {
        ConsentStatusTransferer transferer = new ConsentStatusTransferer.Builder()
                .setContext(context)
                .setStatus(status)
                .setAppId(appid)
                .setType(USER)
                .build();
        executorService.execute(transferer);
    }

    /**
     * Get user consent status
     *
     * @return consent status
     */
    public synchronized int getSessionConsentStasus() {
        return currentStatus;
    }

    /**
     * Set user consent status
     *
     * @param status can be a value of ConsentManager.Status enum or your custom status.
     *               Where NON_PERSONALIZED = -1, UNKNOWN = 0, PERSONALIZED = 1.
     */

    public synchronized void setUserConsentStatus(@NonNull String appId, @Status int status) {
        ConsentStatusTransferer transferer = new ConsentStatusTransferer.Builder()
                .setContext(context)
                .setType(PUBLISHER)
                .setStatus(status)
                .setAppId(appId)
                .build();

        executorService.execute(transferer);
        // The session status changes at once, without waiting for the queued upload to finish.
        this.currentStatus = status;
    }

    /**
     * If it is true, Mobster says that the user is under the age of consent and, accordingly, no consent forms are shown
     *
     * @param underAgeOfConsent true - user is under age of consent, otherwise false
     */
    public synchronized void setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
        // ConsentForm.show() checks this flag and refuses to display the form while it is true.
        this.underAgeOfConsent = underAgeOfConsent;
    }

    /**
     * @return true if publisher sets tag "under age of consent", othwerwise false
     */

    public synchronized boolean isTaggedForUnderAgeOfConsent() {
        return this.underAgeOfConsent;
    }
}
