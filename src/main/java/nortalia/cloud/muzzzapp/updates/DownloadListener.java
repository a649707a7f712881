/*
 * Outcome of UpdateManager.downloadUpdate; the callbacks usually arrive on OkHttp's background
 * thread, not the main thread.
 */
package nortalia.cloud.muzzzapp.updates;

public interface DownloadListener {
    void onDownloadSuccesful();
    void onDownloadFailed();
}
