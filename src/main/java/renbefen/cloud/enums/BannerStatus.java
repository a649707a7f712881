/*
 * Lists the states a banner can be in, from not ready through loading, reloading, loaded and
 * showing.
 */
package renbefen.cloud.enums;

public enum BannerStatus {
  NOT_READY,
  BANNER_LOADING,
  BANNER_RELOADING,
  BANNER_LOADED,
  BANNER_RELOADED,
  BANNER_SHOWING
}
