/*
 * Extends the close callback with events for open-close, link opening, readiness, completion and
 * reload.
 */
package renbefen.cloud.interfaces;

import android.support.annotation.Nullable;

public interface OnBannerActionListener extends OnBannerCloseListener {
  void onBannerOpenClose(@Nullable String additionalUrl);
  void onBannerOpenLink(String link);
  void onBannerReady();
  void onBannerCompleted();
  void onBannerReload(String url);
}
