/*
 * Its single method takes no arguments and carries no banner id.
 */
package renbefen.cloud.listeners;

/**
 * Called when a banner is shown.
 */
public interface BannerShowingListener {
  void onBannerShowing();
}
