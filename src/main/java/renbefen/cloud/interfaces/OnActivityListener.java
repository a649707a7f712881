/*
 * Callbacks for activity create, finish, pause and restart events.
 */
package renbefen.cloud.interfaces;

public interface OnActivityListener {
  void onActivityCreate();
  void onActivityFinish();
  void onActivityPaused();
  void onActivityRestart();
}
