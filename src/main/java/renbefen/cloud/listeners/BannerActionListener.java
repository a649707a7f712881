/*
 * Implemented by the app and added through FlexBanner.addBannerActionListener, with one method for
 * each user action.
 */
package renbefen.cloud.listeners;

/**
 * Public callbacks for what the user does with a banner: a click, leaving the app through the
 * banner's link, and closing it.
 */
public interface BannerActionListener {
  void onBannerLeftApplication();
  void onBannerClick();
  void onBannerClose();
}
