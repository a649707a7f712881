/*
 * Callbacks for a view being created and destroyed.
 */
package renbefen.cloud.interfaces;

public interface OnViewListener {
  void onCreate();
  void onDestroy();
}
