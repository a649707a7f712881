/*
 * Stores the user's consent status as an int in a private SharedPreferences file and returns 0
 * when nothing has been stored. Both methods are static synchronized, so calls from different
 * threads run one at a time, though apply() writes to disk asynchronously.
 */
package renbefen.cloud.consent;

import android.content.Context;
import android.content.SharedPreferences;

class ConsentData {

    private static final String MOBSTER_PREFS_NAME = "MobsterPrefs";
    private static final String MOBSTER_USER_PREFS  = "user_status";
    private ConsentData(){}

    static synchronized int getUserStatus(Context context){
        SharedPreferences sp = context.getSharedPreferences(MOBSTER_PREFS_NAME, Context.MODE_PRIVATE);
        // The default 0 equals ConsentManager.UNKNOWN.
        if(sp != null) return sp.getInt(MOBSTER_USER_PREFS, 0);
        return 0;
    }

    static synchronized void setUserStatus(Context context, int status){
        SharedPreferences sp = context.getSharedPreferences(MOBSTER_PREFS_NAME, Context.MODE_PRIVATE);
        if(sp != null){
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null){
                editor.putInt(MOBSTER_USER_PREFS, status);
                editor.apply();
            }
        }
    }
}
