/*
 * Shows a view supplied from outside as a whole screen and reports lifecycle events to one shared
 * listener. Callers must set the view and listener through the static setters before the activity
 * starts, because onCreate reads them only once. The running instance is published through a
 * static reference until it is destroyed. The back button is swallowed, so the screen closes only
 * when something calls finish.
 */
package renbefen.cloud.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import renbefen.cloud.interfaces.OnActivityListener;

public class IntersitialActivity extends Activity {

    /**
     * Holds the most recently created instance. onDestroy clears it only if it still points at the
     * instance being destroyed, so an older instance's teardown cannot erase a newer one.
     */
    private static IntersitialActivity intersitialActivity;
    private static OnActivityListener activityListener;
    /**
     * One static view is reused by every instance, which is why onDestroy detaches it from its
     * parent again.
     */
    private static  View view;

    public static void setView(View view) {
        IntersitialActivity.view = view;
    }

    public static IntersitialActivity getInstance(){
        return intersitialActivity;
    }

    public static void setActivityListener(OnActivityListener activityListener) {
        IntersitialActivity.activityListener = activityListener;
    }

    public static void removeActivityListener(){
        IntersitialActivity.activityListener = null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intersitialActivity = this;
        if(activityListener != null) activityListener.onActivityCreate();
        if(view != null) setContentView(view);
    }

    @Override
    protected void onPause() {
        if(activityListener != null) activityListener.onActivityPaused();
        super.onPause();
    }

    @Override
    public void finish() {
        if(activityListener != null) {
            activityListener.onActivityFinish();
        }
        super.finish();
    }

    /**
     * Left empty so the back button never closes this screen by itself.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back key as handled; all other keys return false and are left
        // to the rest of the event chain.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onKeyDown(keyCode, event);
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (intersitialActivity == this) intersitialActivity = null;
        // A view can have only one parent, so it is detached here so a later instance can set the
        // same view as its content.
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent != null) parent.removeAllViews();
        }
    }

    @Override
    protected void onRestart() {
        if(activityListener != null) activityListener.onActivityRestart();
        super.onRestart();
    }
}
