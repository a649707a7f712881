/*
 * Reports either loaded banner parameters, which are non-null, or a data loading failure.
 */
package renbefen.cloud.interfaces;

import android.support.annotation.NonNull;

import renbefen.cloud.data.BannerData;

public interface OnBannerLoadingListener {
  void onBannerParamsLoaded(@NonNull BannerData bannerData);
  void onBannerDataLoadingFailed();
}
