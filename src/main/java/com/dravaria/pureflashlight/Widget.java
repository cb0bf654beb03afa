/*
 * Turns the camera LED into a torch, controlled from home-screen and lock-screen app widgets and
 * from a status notification. A tap arrives in onReceive as a click broadcast, and a new thread
 * then does one of two things. It either opens the camera in torch mode, redraws every stored
 * widget with its on image, posts an ongoing notification, takes wake locks and optionally starts
 * shake and pocket detectors, or it runs turnAllOff to undo all of that. Camera, texture,
 * detectors, wake locks and the on flag are static, so they are shared by every provider instance
 * and subclass. The volatile mProcessingBroadcast flag drops taps that arrive while a toggle's
 * thread is still running.
 */
package com.dravaria.pureflashlight;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Map;

/**
 * Implements both detector callbacks so that a shake or pocket event turns the light off through
 * the same teardown as a tap.
 */
public class Widget extends AppWidgetProvider implements ShakeListener, PocketListener {

    // Technical
    private static volatile boolean mProcessingBroadcast = false;

    // Camera
    protected static boolean mIsLightOn = false;  // this is read & written across instances!
    /**
     * Non-null only between a successful open in openCameraFlash and the next releaseCameraFlash.
     */
    private static Camera mCamera = null;
    /**
     * Created only in compatibility mode, and released together with the camera.
     */
    private static SurfaceTexture mSurfaceTexture = null;

    // Shake detection
    private static ShakeDetector mShakeDetector = null;

    // Pocket detection
    private static PocketDetector mPocketDetector = null;

    // Wakelocks
    private static PowerManager.WakeLock mPartialWakeLock = null;
    /**
     * Both wake locks are created lazily on first use, are not reference counted, and are reused
     * across toggles; a failed acquire sets both back to null so the next toggle recreates them.
     */
    private static PowerManager.WakeLock mScreenDimWakeLock = null;

    // Debug toasts
    protected static boolean mFlagDebug = false;


    public Widget() {
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (mFlagDebug) {
            Toast.makeText(context, "onEnabled", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (mFlagDebug) {
            Toast.makeText(context, "onDisabled", Toast.LENGTH_SHORT).show();
        }

        // Runs once the last widget instance is gone; wake locks are released here, while the
        // camera, notification and detectors are left as they are.
        if (mPartialWakeLock != null && mPartialWakeLock.isHeld()) {
            mPartialWakeLock.release();
        }
        if (mScreenDimWakeLock != null && mScreenDimWakeLock.isHeld()) {
            mScreenDimWakeLock.release();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removes both stored entries for each deleted id, so setDrawablesOn and setDrawablesOff,
        // which iterate the drawables file, stop redrawing widgets that no longer exist.
        for(int id : appWidgetIds) {
            Utils.removeDrawableForWidgetId(context, id);
            Utils.removeLayoutForWidgetId(context, id);
            if (mFlagDebug) {
                Toast.makeText(context, "Removed id=" + id, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (mFlagDebug) {
            Toast.makeText(context, "onUpdate", Toast.LENGTH_SHORT).show();
        }

        // Loop through widget instances
        for (int id : appWidgetIds) {
            int resId = Utils.getDrawableFromWidgetId(context, id);
            Utils.WidgetLayout layout = Utils.getLayoutFromWidgetId(context, id);

            // A widget whose drawable is missing or no longer resolves gets its layout's default
            // off image, and both entries are saved so later passes find it.
            if (resId == 0) {
                Log.w("PFW - Widget", "onUpdate - no drawable for widget id "+id+"? Setting to default.");
                    
                // We know better... let's get a default state
                if (layout==Utils.WidgetLayout.KEYGUARD) {
                    resId = R.drawable.keyguard_img_app_icon_off;
                } else {
                    resId = R.drawable.widget_img_app_icon_off;
                }
                Utils.storeDrawableForWidgetId(context, id, resId);
                // This also writes a HOMESCREEN entry into the layouts file for ids that had no
                // layout stored.
                Utils.storeLayoutForWidgetId(context, id, layout);
            }

            // Retrieve current state and pending intent and apply it to layout
            RemoteViews views;

            // Each layout has its own resource and view ids, so the image and the click target
            // must be set within the same branch.
            if (layout==Utils.WidgetLayout.KEYGUARD) {
                views = new RemoteViews(context.getPackageName(), R.layout.pureflashlight_keyguard_layout);
                views.setImageViewResource(R.id.imageViewKeyguardWidget, resId);
                views.setOnClickPendingIntent(R.id.relativeLayoutKeyguardWidget, getWidgetClickPendingIntent(context));
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.pureflashlight_homescreen_layout);
                views.setImageViewResource(R.id.imageViewHomescreenWidget, resId);
                views.setOnClickPendingIntent(R.id.relativeLayoutHomescreenWidget, getWidgetClickPendingIntent(context));
            }

            appWidgetManager.updateAppWidget(id, views);
        }
    }


    /**
     * Targets this.getClass(), so a tap on a WidgetKeyguard widget is broadcast to WidgetKeyguard
     * and a WidgetHomescreen tap to WidgetHomescreen. With request code 0 and no extras, one
     * intent per class is shared by all widgets of that class and by the notification.
     */
    protected PendingIntent getWidgetClickPendingIntent(Context context) {
        Intent intent = new Intent(context, this.getClass());
        intent.setAction(Utils.WIDGET_CLICK_ACTION);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onReceive(Context context,Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled; the click action is handled after it.
        super.onReceive(context, intent);

        // If the intent is 'Widget Click', turn on/off all widgets
        if (intent.getAction().equals(Utils.WIDGET_CLICK_ACTION) && !mProcessingBroadcast) {
            mProcessingBroadcast = true;

            if (mFlagDebug) {
                Toast.makeText(context, "onClick", Toast.LENGTH_SHORT).show();
            }

            //Check the device supports Flashlight
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

                // mIsLightOn decides the direction; since it is static, a tap on any widget or on
                // the notification sees the state set by whichever instance turned the light on.
                if (mIsLightOn) { // Turn flashlight off
                    Runnable flashOffRunnable = new Runnable() {
                       @Override
                       public void run() {
                           Utils.vibrateDevice(context);
                           turnAllOff(context);
                       }
                    };

                    // Camera and preference work runs on a new thread instead of the broadcast's
                    // main thread, which is why toasts raised from there go through safeToast.
                    Thread flashOffThread = new Thread(flashOffRunnable);
                    flashOffThread.start();

                } else { // Otherwise turn flashlight on

                    Runnable flashOnRunnable = new Runnable() {
                       @Override
                       public void run() {
                             // Open flashlight camera
                             Utils.vibrateDevice(context);
                             // On success openCameraFlash sets mIsLightOn itself; on failure it
                             // shows its own error toast and the steps below are skipped.
                             boolean success = openCameraFlash(context);

                             // If camera flash could not be opened, don't do anything
                             if (success) {
                                 setDrawablesOn(context);
                                 showNotification(context);

                                 // Create partial wakelock to leave CPU running
                                 try {
                                     // Keeps the CPU awake while the light is on; since it is not
                                     // reference counted, one release frees it, and the isHeld
                                     // check avoids a second acquire.
                                     if (mPartialWakeLock == null) {
                                         mPartialWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                                                 .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PureFlashlightWidgetPartial");
                                         mPartialWakeLock.setReferenceCounted(false);
                                     }
                                     if (!mPartialWakeLock.isHeld()) {
                                         mPartialWakeLock.acquire();
                                     }

                                     // Create screendim wakelock to keep screen at current status
                                     if (mScreenDimWakeLock == null) {
                                         // SCREEN_DIM_WAKE_LOCK keeps the screen on, at least
                                         // dimmed, for the whole torch session.
                                         mScreenDimWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                                                 .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "PureFlashlightWidgetPartial");
                                         mScreenDimWakeLock.setReferenceCounted(false);
                                     }
                                     if (!mScreenDimWakeLock.isHeld()) {
                                         mScreenDimWakeLock.acquire();
                                     }
                                 } catch (Exception e) {
                                     if (mFlagDebug) {
                                         safeToast(context, "Wakelock acquire failed", Toast.LENGTH_LONG);
                                     }

                                     // Unset unusable wake locks
                                     mPartialWakeLock = null;
                                     mScreenDimWakeLock = null;

                                     Log.e("PFW - Widget", "onReceive - flashlight off", e);
                                 }

                                 // The detectors start last, as their callbacks undo all of the above
                                 // Prepare shake detector
                                 if (Utils.isShakeOffMode(context)) {
                                     // Each detector is created fresh per session and kept in a
                                     // static field so turnAllOff can stop it; if start fails, the
                                     // half-built detector is stopped and dropped but the light
                                     // stays on.
                                     try {
                                         mShakeDetector = new ShakeDetector(context);
                                         // Widget.this is the listener, so onShakeDetected runs
                                         // turnAllOff on this provider instance.
                                         mShakeDetector.start(Widget.this);
                                     }
                                     catch (Exception e) {
                                         if (mFlagDebug) {
                                             safeToast(context, "Failed to start shake detector", Toast.LENGTH_LONG);
                                         }
                                         Log.e("PFW - Widget", "onReceive - start shake detector", e);

                                         if (mShakeDetector != null) {
                                             mShakeDetector.stop();
                                             mShakeDetector = null;
                                         }
                                     }
                                 }

                                 // Prepare pocket detector
                                 if (Utils.isPocketOffMode(context)) {
                                     try {
                                         mPocketDetector = new PocketDetector(context);
                                         // Same pattern as the shake detector, calling back
                                         // through onPocketDetected.
                                         mPocketDetector.start(Widget.this);
                                     }
                                     catch (Exception e) {
                                         if (mFlagDebug) {
                                             safeToast(context, "Failed to start pocket detector", Toast.LENGTH_LONG);
                                         }
                                         Log.e("PFW - Widget", "onReceive - start pocket detector", e);

                                         if (mPocketDetector != null) {
                                             mPocketDetector.stop();
                                             mPocketDetector = null;
                                         }
                                     }
                                 }
                             }
                             // Reached whether or not the camera opened, so taps are accepted
                             // again once this session has been fully set up or abandoned.
                             mProcessingBroadcast = false;
                       }
                    };

                    Thread flashOnThread = new Thread(flashOnRunnable);
                    flashOnThread.start();
                }
            } else {
                // onReceive runs on the main thread, so Toast is shown directly here rather than
                // through safeToast.
                Toast.makeText(context, "Device has no camera flash", Toast.LENGTH_LONG).show();
                mProcessingBroadcast = false;
            }
        }
    }

    /**
     * Teardown shared by taps and by the shake and pocket callbacks. It releases the camera first,
     * then redraws every widget with its off image, removes the notification, stops the detectors
     * and frees the wake locks. Clearing mProcessingBroadcast last means taps are accepted again
     * only after all of this is done.
     */
    private void turnAllOff(Context context) {
        // Stop camera flash
        releaseCameraFlash();
        // Cleared as soon as the camera is released, so the next tap takes the turn-on branch.
        mIsLightOn = false;
        setDrawablesOff(context);
        hideNotification(context);

        // Stop shake detector
        if (mShakeDetector != null) {
            mShakeDetector.stop();
            mShakeDetector = null;
        }

        // Stop pocket detector
        if (mPocketDetector != null) {
            mPocketDetector.stop();
            mPocketDetector = null;
        }

        // Release partial wakelock to let CPU rest
        if (mPartialWakeLock != null && mPartialWakeLock.isHeld()) {
            mPartialWakeLock.release();
        }
        if (mScreenDimWakeLock != null && mScreenDimWakeLock.isHeld()) {
            mScreenDimWakeLock.release();
        }

        // Allow the next click to be processed
        mProcessingBroadcast = false;
    }

    /**
     * Lights the LED in stages, each in its own try block: open the camera, attach an optional
     * preview texture, reset to flash off with auto scene, set torch mode, then start the preview
     * and set torch again. Any failing stage except the reset releases the camera, shows a toast
     * and returns false; success sets mIsLightOn and returns true. Camera.open() returns null when
     * the device has no back-facing camera, which is handled as its own failure.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean openCameraFlash(Context context) {
        // Release old camera resources
        releaseCameraFlash();

        // Open new camera
        try {
            mCamera = Camera.open();

            if (mCamera == null) {
                safeToast(context, "Camera not found :/", Toast.LENGTH_LONG);
                return false;
            }
        }
        catch (Exception e) {
            releaseCameraFlash();
            safeToast(context, "Error opening camera, it might be busy. Try closing other apps using it!", Toast.LENGTH_LONG);
            Log.e("PFW - Widget", "openCameraFlash", e);
            return false;
        }

        // Prepare compatibility mode if wanted
        try {
            if (Utils.isCompatibilityMode(context)) {
                // In compatibility mode the preview gets an off-screen SurfaceTexture on texture
                // name 0 before startPreview runs; releaseCameraFlash releases it along with the
                // camera.
                mSurfaceTexture = new SurfaceTexture(0);
                mCamera.setPreviewTexture(mSurfaceTexture);
            }
        }
        catch (Exception e) {
            releaseCameraFlash();
            safeToast(context, "Error setting camera preview, please report this problem!", Toast.LENGTH_LONG);
            Log.e("PFW - Widget", "openCameraFlash", e);
            return false;
        }

        // Toggle flash mode off (in case it was on)
        try {
            // Failures of this reset are only logged, so opening continues with whatever
            // parameters the camera already had.
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);

            // Lock auto exposure if supported
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && params.isAutoExposureLockSupported()) {
                // isAutoExposureLockSupported exists only from Ice Cream Sandwich on, hence the
                // version check before calling it.
                params.setAutoExposureLock(true);
            }

            mCamera.setParameters(params);
        }
        catch (Exception e) {
            Log.e("PFW - Widget", "openCameraFlash - flash off", e);
        }

        // Set flash mode
        try {
            Camera.Parameters params = mCamera.getParameters();
            // FLASH_MODE_ON is the fallback where torch mode is not listed. getSupportedFlashModes
            // returns null when flash modes are not supported; here that throws and ends in the
            // release branch.
            if (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                Log.w("PFW - Widget", "openCameraFlash - FLASH_MODE_TORCH not supported");
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }
            mCamera.setParameters(params);
        }
        catch (Exception e) {
            releaseCameraFlash();
            safeToast(context, "Error setting camera parameters, please report this problem!", Toast.LENGTH_LONG);
            Log.e("PFW - Widget", "openCameraFlash", e);
            return false;
        }

        // Turn flash on using the preview
        try {
            // Torch mode is set a second time after startPreview; a failure at this stage also
            // resets mIsLightOn to false.
            mCamera.startPreview();

            // Set the flash mode again after starting the preview
            Camera.Parameters params = mCamera.getParameters();
            if (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                Log.w("PFW - Widget", "openCameraFlash - FLASH_MODE_TORCH not supported");
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }
            mCamera.setParameters(params);
            mIsLightOn = true;
            return true;
        }
        catch (Exception e) {
            releaseCameraFlash();
            mIsLightOn = false;
            safeToast(context, "Error starting camera preview, please report this problem!", Toast.LENGTH_LONG);
            Log.e("PFW - Widget", "openCameraFlash", e);
            return false;
        }
    }

    /**
     * Does nothing when no camera is open, which lets openCameraFlash call it unconditionally to
     * drop any earlier session. The flash is set off before stopPreview and release.
     */
    private void releaseCameraFlash() {
       if (mCamera != null) {

            // Flash off before releasing
            try {
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(params);
            }
            catch (Exception e) {
                Log.e("PFW - Widget", "releaseCameraFlash - flash off", e);
            }

            // Stop preview and release camera
            try {
                mCamera.stopPreview();
                mCamera.release();
                // The reference is cleared only after release succeeds; if stopPreview or release
                // throws, mCamera and the texture are kept as they were.
                mCamera = null;

                // The preview texture goes with the camera that drew into it
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                    mSurfaceTexture = null;
                }
            }
            catch (Exception e) {
                Log.e("PFW - Widget", "releaseCameraFlash - stop and release", e);
            }
        }
    }

    /**
     * Redraws every widget id found in the drawables file with its on image. A missing or
     * unresolvable drawable falls back to the layout's default on icon. Otherwise the stored
     * name's _off is swapped for _on (widget_img_app_icon_off becomes widget_img_app_icon_on) and
     * the result is saved, so the next swap starts from it. Any exception, such as a non-numeric
     * key, ends the rest of the loop with a single toast.
     */
    protected void setDrawablesOn(Context context) {
        try {
            Map<String, ?> drawables = Utils.getAllDrawableForWidgetId(context);
            for (String appWidgetIdString : drawables.keySet()) {
                int appWidgetId = Integer.parseInt(appWidgetIdString);

                int resId = Utils.getDrawableFromWidgetId(context, appWidgetId);
                Utils.WidgetLayout layout = Utils.getLayoutFromWidgetId(context, appWidgetId);

                if (resId == 0) {
                    Log.e("PFW - Widget", "setDrawablesOn - No drawable for widget id " + appWidgetId + "?");

                    // We know better... let's get a default state
                    if (layout == Utils.WidgetLayout.KEYGUARD) {
                        resId = R.drawable.keyguard_img_app_icon_on;
                    } else {
                        resId = R.drawable.widget_img_app_icon_on;
                    }
                    Utils.storeDrawableForWidgetId(context, appWidgetId, resId);
                    Utils.storeLayoutForWidgetId(context, appWidgetId, layout);
                }
                else {
                    // A stored name with no _on counterpart resolves to 0 and is replaced by the
                    // layout's default on icon.
                    resId = Utils.getMatchingOnDrawable(context, resId);
                    if (resId == 0) {
                        // We know better... let's get a default state
                        if (layout == Utils.WidgetLayout.KEYGUARD) {
                            resId = R.drawable.keyguard_img_app_icon_on;
                        } else {
                            resId = R.drawable.widget_img_app_icon_on;
                        }
                    }
                    Utils.storeDrawableForWidgetId(context, appWidgetId, resId);
                }

                RemoteViews views;
                if (layout == Utils.WidgetLayout.KEYGUARD) {
                     views = new RemoteViews(context.getPackageName(), R.layout.pureflashlight_keyguard_layout);
                     views.setImageViewResource(R.id.imageViewKeyguardWidget, resId);
                     views.setOnClickPendingIntent(R.id.relativeLayoutKeyguardWidget, getWidgetClickPendingIntent(context));
                } else {
                     views = new RemoteViews(context.getPackageName(), R.layout.pureflashlight_homescreen_layout);
                     views.setImageViewResource(R.id.imageViewHomescreenWidget, resId);
                     views.setOnClickPendingIntent(R.id.relativeLayoutHomescreenWidget, getWidgetClickPendingIntent(context));
                }

                // The click intent is re-attached on each redraw because updateAppWidget replaces
                // the widget's whole RemoteViews.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
        catch (Exception e) {
            safeToast(context, "Whoa! Something went wrong :( Please try to remove all instances of the widget and try again.", Toast.LENGTH_LONG);
            Log.e("PFW - Widget", "setDrawablesOn", e);
        }
    }

    /**
     * Mirror of setDrawablesOn for the off state: it uses the same fallbacks and storage, with _on
     * to _off swaps and each layout's default off icon.
     */
    protected void setDrawablesOff(Context context) {
        try {
            Map<String, ?> drawables = Utils.getAllDrawableForWidgetId(context);
            for (String appWidgetIdString : drawables.keySet()) {
                int appWidgetId = Integer.parseInt(appWidgetIdString);

                int resId = Utils.getDrawableFromWidgetId(context, appWidgetId);
                Utils.WidgetLayout layout = Utils.getLayoutFromWidgetId(context, appWidgetId);

                if (resId == 0) {
                    Log.e("PFW - Widget", "setDrawablesOff - No drawable for widget id "+appWidgetId+"?");
                    
                    // We know better... let's get a default state
                    if (layout==Utils.WidgetLayout.KEYGUARD) {
                        resId = R.drawable.keyguard_img_app_icon_off;
                    } else {
                        resId = R.drawable.widget_img_app_icon_off;
                    }
                    Utils.storeDrawableForWidgetId(context, appWidgetId, resId);
                    Utils.storeLayoutForWidgetId(context, appWidgetId, layout);
                } else {
                    resId = Utils.getMatchingOffDrawable(context, resId);
                    if (resId == 0) {
                        // We know better... let's get a default state
                        if (layout==Utils.WidgetLayout.KEYGUARD) {
                            resId = R.drawable.keyguard_img_app_icon_off;
                        } else {
                            resId = R.drawable.widget_img_app_icon_off;
                        }
                    }
                    Utils.storeDrawableForWidgetId(context, appWidgetId, resId);
                }

                RemoteViews views;

                if (layout==Utils.WidgetLayout.KEYGUARD) {
                    views = new RemoteViews(context.getPackageName(), R.layout.pureflashlight_keyguard_layout);
                    views.setImageViewResource(R.id.imageViewKeyguardWidget, resId);
                    views.setOnClickPendingIntent(R.id.relativeLayoutKeyguardWidget, getWidgetClickPendingIntent(context));
                } else {
                    views = new RemoteViews(context.getPackageName(), R.layout.pureflashlight_homescreen_layout);
                    views.setImageViewResource(R.id.imageViewHomescreenWidget, resId);
                    views.setOnClickPendingIntent(R.id.relativeLayoutHomescreenWidget, getWidgetClickPendingIntent(context));
                }

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
        catch (Exception e) {
            safeToast(context, "Whoa! Something went wrong :( Please try to remove all instances of the widget and try again.", Toast.LENGTH_LONG);
            Log.e("PFW - Widget", "setDrawablesOff", e);
        }
    }

    /**
     * Posts an ongoing notification whose tap sends the same click broadcast as a widget, so
     * tapping it while the light is on goes down the turn-off branch of onReceive. Priority is set
     * only from Jelly Bean on, and colour and lock-screen visibility only from Lollipop on.
     */
    private void showNotification(Context context) {
        NotificationCompat.Builder notiBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notif_icon)
                        .setContentTitle("Flashlight is turned on!")
                        .setContentText("Click here to turn it off")
                        .setOngoing(true)
                        .setAutoCancel(true)
                        .setContentIntent(getWidgetClickPendingIntent(context));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notiBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notiBuilder.setColor(0xf4511e);
            notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        NotificationManager notifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notifyMgr.notify(Utils.FLASHLIGHT_NOTIF_ID, notiBuilder.build());
    }

    private void hideNotification(Context context) {
        NotificationManager notifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notifyMgr.cancel(Utils.FLASHLIGHT_NOTIF_ID);
    }

    /**
     * Detector callbacks take the same teardown as a tap, including clearing mProcessingBroadcast.
     */
    @Override
    public void onShakeDetected(Context context) {
        turnAllOff(context);
    }

    @Override
    public void onPocketDetected(Context context) {
        turnAllOff(context);
    }

    /**
     * Posts the toast to the main looper because its callers run on plain worker threads, which
     * have no Looper for Toast to use.
     */
    protected void safeToast(final Context context, final String text, final int duration) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        };

        new Handler(Looper.getMainLooper()).post(r);
    }

}
