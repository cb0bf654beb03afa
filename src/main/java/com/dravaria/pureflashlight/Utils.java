/*
 * Keeps per-widget state in private shared preferences: one file maps widget ids to drawable entry
 * names and another maps them to layout ordinals. User toggles are read from a third,
 * multi-process file. Widget ids are used as their decimal string keys. Drawables are saved by
 * resource entry name and resolved back to numeric ids with getIdentifier, so a store followed by
 * a get returns to a resource id. The on/off helpers swap suffixes in those entry names, and a
 * short vibration helper gives feedback only where a vibrator exists.
 */
package com.dravaria.pureflashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import java.util.Map;

public class Utils {

    /**
     * Action set on the click intent and matched in Widget.onReceive, which is how a widget or
     * notification tap is told apart from the standard widget broadcasts.
     */
    public static final String WIDGET_CLICK_ACTION = "onWidgetClick";

    /**
     * One fixed id, so showing the notification again replaces it and cancelling removes that same
     * notification.
     */
    public static final int FLASHLIGHT_NOTIF_ID = 17;

    public static final String DRAWABLES_PREFS_NAME = "pureFlashlightDrawablesPreferences";
    public static final String LAYOUTS_PREFS_NAME = "pureFlashlightLayoutsPreferences";
    public static final String OTHER_PREFS_NAME = "pureFlashlightOtherPreferences";

    /**
     * Keys in the OTHER_PREFS_NAME file; each getter below supplies its own default when the key
     * is absent.
     */
    public static final String COMPATIBILITY_PREF = "CompatibilityMode";
    public static final String SHAKE_OFF_PREF = "ShakeOffMode";
    public static final String POCKET_OFF_PREF = "PocketOffMode";

    /**
     * Saved by ordinal in the layouts file, so reordering or inserting constants changes how
     * already stored widgets are read back.
     */
    public enum WidgetLayout {
        HOMESCREEN,
        KEYGUARD
    };
    
    /**
     * The stored entry name is resolved to a drawable id; getIdentifier returns 0 when the name
     * matches no drawable, and callers treat 0 as no stored state.
     */
    public static int getDrawableFromWidgetId(Context context, int id) {
        SharedPreferences dPrefs = context.getSharedPreferences(DRAWABLES_PREFS_NAME, Context.MODE_PRIVATE);

        String drawableName = dPrefs.getString("" + id, "ERROR");
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }
    
    /**
     * Saves the entry name rather than the numeric id, since numeric ids are assigned at build
     * time and may shift between builds; commit writes synchronously before returning.
     */
    public static void storeDrawableForWidgetId(Context context, int id, int resId) {
        SharedPreferences dPrefs = context.getSharedPreferences(DRAWABLES_PREFS_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor dPrefsEditor = dPrefs.edit();
        String drawableName = context.getResources().getResourceEntryName(resId);
        
        dPrefsEditor.putString("" + id, drawableName);
        dPrefsEditor.commit();        
    }
    
    public static void removeDrawableForWidgetId(Context context, int id) {
        SharedPreferences dPrefs = context.getSharedPreferences(DRAWABLES_PREFS_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor dPrefsEditor = dPrefs.edit();
        
        dPrefsEditor.remove("" + id);
        dPrefsEditor.commit();        
    }
   
    /**
     * Returns every stored id-to-name entry; Widget iterates these keys to find all widget
     * instances it should redraw.
     */
    public static Map<String, ?> getAllDrawableForWidgetId(Context context) {
        SharedPreferences dPrefs = context.getSharedPreferences(DRAWABLES_PREFS_NAME, Context.MODE_PRIVATE);
        return dPrefs.getAll();
    }
    
    public static void clearDrawableForWidgetIdPrefs(Context context) {
        SharedPreferences dPrefs = context.getSharedPreferences(DRAWABLES_PREFS_NAME, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor dPrefsEditor = dPrefs.edit();
        dPrefsEditor.clear();
        dPrefsEditor.commit();                
    }
    
    /**
     * Derives the paired drawable by string substitution, e.g. widget_img_app_icon_on becomes
     * widget_img_app_icon_off; replace changes every occurrence, and a name with no counterpart
     * resolves to 0.
     */
    public static int getMatchingOffDrawable(Context context, int resId) {
        String resName = context.getResources().getResourceEntryName(resId);
        resName = resName.replace("_on", "_off");
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }
    
    /**
     * Reverse of getMatchingOffDrawable, e.g. keyguard_img_app_icon_off becomes
     * keyguard_img_app_icon_on.
     */
    public static int getMatchingOnDrawable(Context context, int resId) {
        String resName = context.getResources().getResourceEntryName(resId);
        resName = resName.replace("_off", "_on");
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }
    
    /**
     * Ids with no stored layout default to HOMESCREEN's ordinal, so they read back as homescreen
     * widgets.
     */
    public static WidgetLayout getLayoutFromWidgetId(Context context, int id) {
        SharedPreferences lPrefs = context.getSharedPreferences(LAYOUTS_PREFS_NAME, Context.MODE_PRIVATE);

        return WidgetLayout.values()[lPrefs.getInt(""+id, WidgetLayout.HOMESCREEN.ordinal())];
    }
    
    public static void storeLayoutForWidgetId(Context context, int id, WidgetLayout layout) {
        SharedPreferences lPrefs = context.getSharedPreferences(LAYOUTS_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor lPrefsEditor = lPrefs.edit();
        
        lPrefsEditor.putInt(""+id, layout.ordinal());
        lPrefsEditor.commit();        
    }    

    public static void removeLayoutForWidgetId(Context context, int id) {
        SharedPreferences lPrefs = context.getSharedPreferences(LAYOUTS_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor lPrefsEditor = lPrefs.edit();
        
        lPrefsEditor.remove(""+id);
        lPrefsEditor.commit();        
    }

    /**
     * MODE_MULTI_PROCESS makes the read pick up values written by another process; compatibility
     * defaults to on, while the shake and pocket toggles below default to off.
     */
    public static boolean isCompatibilityMode(Context context) {
        SharedPreferences otherPrefs = context.getSharedPreferences(OTHER_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return otherPrefs.getBoolean(COMPATIBILITY_PREF, true);
    }
    
    public static boolean isShakeOffMode(Context context) {
        SharedPreferences otherPrefs = context.getSharedPreferences(OTHER_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return otherPrefs.getBoolean(SHAKE_OFF_PREF, false);
    }

    public static boolean isPocketOffMode(Context context) {
        SharedPreferences otherPrefs = context.getSharedPreferences(OTHER_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        return otherPrefs.getBoolean(POCKET_OFF_PREF, false);
    }

    /**
     * hasVibrator exists only from Honeycomb on, so older devices skip that check and vibrate for
     * 20 ms whenever the service is present. Any exception is logged and swallowed so feedback can
     * never stop a toggle.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void vibrateDevice(Context context) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v!=null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || v.hasVibrator())) {
                v.vibrate(20);
            }        
        }
        catch (Exception e) {
            Log.w("PureFlashlight - Utils - vibrateDevice failed : ", e.getMessage());   
        }
    }
        
}
