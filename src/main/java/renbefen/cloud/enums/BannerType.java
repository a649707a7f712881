/*
 * Two banner kinds, each mapped to a lowercase type name and a key string.
 */
package renbefen.cloud.enums;

public enum  BannerType {
  INLINE, FLEX;

  public String getType() {
    switch (this) {
      case FLEX:
        return "flex";
      case INLINE:
      // Any value not matched falls back to the inline values here and in getKey.
      default:
        return "inline";
    }
  }

  public String getKey() {
    switch (this) {
      case FLEX:
        return "rhash";
      case INLINE:
      default:
        return "phash";
    }
  }
}
