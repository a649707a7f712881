/*
 * Single callback for a banner being closed.
 */
package renbefen.cloud.interfaces;

public interface OnBannerCloseListener {
  void onBannerClose();
}
