/*
 * Receives the result of InjectedConfig.updateTempConfig, always on the main thread.
 */
package nortalia.cloud.muzzzapp.configs;

public interface ConfigUpdateListener {
    void onUpdateSuccesful();
    void onUpdateFailed();
}
