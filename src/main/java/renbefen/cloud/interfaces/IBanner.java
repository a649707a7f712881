/*
 * Contract for a banner: load it from a string, show and hide it, query its loaded and shown
 * state, and add or remove its loading, showing and action listeners.
 */
package renbefen.cloud.interfaces;

import renbefen.cloud.listeners.BannerActionListener;
import renbefen.cloud.listeners.BannerLoadingListener;
import renbefen.cloud.listeners.BannerShowingListener;

public interface IBanner {
  void loadBanner(String banner);
  boolean isLoaded();

  void show();
  void hide();
  boolean isShown();

  void addBannerLoadingListener(BannerLoadingListener loadingListener);
  void removeBannerLoadingListener(BannerLoadingListener loadingListener);
  void addBannerShowingListener(BannerShowingListener showingListener);
  void removeBannerShowingListener(BannerShowingListener showingListener);
  void addBannerActionListener(BannerActionListener actionListener);
  void removeBannerActionListener(BannerActionListener actionListener);
}
