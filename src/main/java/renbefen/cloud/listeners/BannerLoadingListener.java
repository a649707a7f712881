/*
 * Added through FlexBanner.addBannerLoadingListener. Success and failure carry no detail.
 */
package renbefen.cloud.listeners;

/**
 * Public result of a banner load, called on the main thread.
 */
public interface BannerLoadingListener {
  void onLoadingSuccesful();
  void onLoadingFailed();
}
