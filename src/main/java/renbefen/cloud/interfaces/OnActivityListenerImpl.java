/*
 * Implements every activity callback as a no-op; the banner listeners subclass it and override
 * only finish and restart.
 */
package renbefen.cloud.interfaces;

public class OnActivityListenerImpl implements OnActivityListener {
  @Override
  public void onActivityCreate() {

  }

  @Override
  public void onActivityFinish() {

  }

  @Override
  public void onActivityPaused() {

  }

  @Override
  public void onActivityRestart() {

  }
}
