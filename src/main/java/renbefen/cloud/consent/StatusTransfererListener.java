/*
 * Callbacks for the outcome of sending a consent status, carrying no data.
 */
package renbefen.cloud.consent;

interface StatusTransfererListener {

    void onStatusTransferedSuccesful();

    void onStatusTransferedFailde();

}
