/*
 * Callbacks for a banner entering or leaving the screen.
 */
package renbefen.cloud.interfaces;

public interface OnBannerStateListener {

  void onBannerInScreen();
  void onBannerOutOfScreen();
}
