/*
 * Callbacks through which a consent status fetch reports its integer status or a failure message.
 */
package renbefen.cloud.consent;

interface StatusRecieverListener {

    void onStatusReceivedSuccesful(int status);

    void onStatusReceicedFailed(String message);

}
