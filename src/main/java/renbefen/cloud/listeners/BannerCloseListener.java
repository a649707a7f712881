/*
 * Narrower than BannerActionListener, carrying only the close event.
 */
package renbefen.cloud.listeners;

/**
 * Called when a flex banner closes.
 */
public interface BannerCloseListener {
  void onBannerClose();
}
