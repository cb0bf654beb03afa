/*
 * Exercises WidgetHomescreen and WidgetKeyguard under Robolectric on a device reporting a camera
 * flash, with one placed widget of each kind whose off images and layouts are stored and pushed in
 * setUp. Taps go through the PendingIntents on the widgets' views, and waitFor joins any thread
 * the tap started so that the camera work has finished before the asserts. Widget keeps its state
 * in static fields, which the tests read by reflection, and the light is switched off after each
 * test because those fields outlive the test. The asserts cover the flash mode, the images on both
 * widgets, the ongoing notification, both wake locks and the sensor listeners.
 */
package com.dravaria.pureflashlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The widgets as the launcher and the user drive them: taps on the placed widget's view, the
 * notification's tap, and the launcher's update / delete / disable broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application ctx;
    private AppWidgetManager awm;
    /**
     * Ids of the two widgets created in setUp; every test uses one or both.
     */
    private int homeId;
    private int keyguardId;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(ctx);
        // Each test starts with a flash present; deviceWithoutFlashOnlyToasts turns it off again.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Two placed widgets, as the configure screens leave them
        homeId = shadowOf(awm).createWidget(WidgetHomescreen.class, R.layout.pureflashlight_homescreen_layout);
        keyguardId = shadowOf(awm).createWidget(WidgetKeyguard.class, R.layout.pureflashlight_keyguard_layout);
        // Both widgets start with off images, which assertAllOff expects to see again after the
        // light goes out.
        Utils.storeDrawableForWidgetId(ctx, homeId, R.drawable.widget_img_center_medium_off_black);
        Utils.storeLayoutForWidgetId(ctx, homeId, Utils.WidgetLayout.HOMESCREEN);
        Utils.storeDrawableForWidgetId(ctx, keyguardId, R.drawable.keyguard_img_center_off);
        Utils.storeLayoutForWidgetId(ctx, keyguardId, Utils.WidgetLayout.KEYGUARD);
        // Pushing the views now lets getViewFor find the tappable layouts in every test.
        update(WidgetHomescreen.class, homeId);
        update(WidgetKeyguard.class, keyguardId);
    }

    @After
    public void lightOff() {
        // Widget's state is static and outlives Robolectric's: leave the light off for the next test
        new WidgetHomescreen().onPocketDetected(ctx);
    }

    /**
     * Sends the update broadcast explicitly to one provider with the ids array. Idling delivers
     * it, since Robolectric queues the broadcast on the main looper.
     */
    private void update(Class<?> provider, int... ids) {
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(ctx, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs an action that ends in a click broadcast, and waits for the widget's camera thread. */
    private void waitFor(Runnable action) throws InterruptedException {
        // Snapshot of the live threads, so that any thread seen after the action is taken to be
        // one the widget started.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        // The first idle delivers the click broadcast that starts the thread. Each new thread is
        // joined for up to 5 seconds, and a join that times out does not fail the test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) {
                t.join(5000);
            }
        }
        // The second idle runs what the worker posted back to the main looper, such as view
        // updates and toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapHomeWidget() throws InterruptedException {
        waitFor(() -> shadowOf(awm).getViewFor(homeId).findViewById(R.id.relativeLayoutHomescreenWidget).performClick());
    }

    private int shownImage(int id, int imageViewId) {
        ImageView image = shadowOf(awm).getViewFor(id).findViewById(imageViewId);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * f.get(null) only works for a static field; an instance field would throw here.
     */
    private static Object widgetState(String name) throws Exception {
        Field f = Widget.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static boolean held(String wakeLock) throws Exception {
        return ((PowerManager.WakeLock) widgetState(wakeLock)).isHeld();
    }

    /**
     * A null array removes the supported-modes key, so the parameters report no flash modes at
     * all. The tests rely on the widget's own Camera.open seeing the parameters set here.
     */
    private static void setFlashModes(String... modes) {
        Camera c = Camera.open();
        Camera.Parameters p = c.getParameters();
        if (modes == null) {
            p.remove("flash-mode-values");
        } else {
            shadowOf(p).setSupportedFlashModes(modes);
        }
        c.setParameters(p);
        c.release();
    }

    /**
     * Opens a separate Camera only to read the flash mode now set, then releases it.
     */
    private static String flashMode() {
        Camera c = Camera.open();
        String mode = c.getParameters().getFlashMode();
        c.release();
        return mode;
    }

    /**
     * Gives null when nothing is posted under the flashlight's notification id.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Utils.FLASHLIGHT_NOTIF_ID);
    }

    /**
     * commit writes synchronously, so the flag is in place before the tap reads it.
     */
    private void saveMode(String mode) {
        ctx.getSharedPreferences(Utils.OTHER_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(mode, true).commit();
    }

    /**
     * camera is the instance captured while the light was on; it must be released, and both
     * widgets must be back on their stored off images.
     */
    private void assertAllOff(Camera camera) throws Exception {
        assertFalse(Widget.mIsLightOn);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.widget_img_center_medium_off_black, shownImage(homeId, R.id.imageViewHomescreenWidget));
        assertEquals(R.drawable.keyguard_img_center_off, shownImage(keyguardId, R.id.imageViewKeyguardWidget));
        assertNull(notification());
        assertFalse(held("mPartialWakeLock"));
        assertFalse(held("mScreenDimWakeLock"));
    }

    @Test
    public void tapTurnsLightOnAndNotificationTapTurnsItOff() throws Exception {
        // With torch listed, the widget is expected to pick FLASH_MODE_TORCH; without it, as in
        // withoutTorchModeTheFlashIsTurnedOn, it falls back to FLASH_MODE_ON.
        setFlashModes("off", "on", "torch");
        tapHomeWidget();

        assertTrue(Widget.mIsLightOn);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.widget_img_center_medium_on_black, shownImage(homeId, R.id.imageViewHomescreenWidget));
        assertEquals(R.drawable.keyguard_img_center_on, shownImage(keyguardId, R.id.imageViewKeyguardWidget));
        Notification n = notification();
        assertEquals("Flashlight is turned on!", shadowOf(n).getContentTitle());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(held("mPartialWakeLock"));
        assertTrue(held("mScreenDimWakeLock"));
        // Taken before switching off, because assertAllOff checks that this same camera was
        // released.
        Camera camera = (Camera) widgetState("mCamera");

        waitFor(() -> {
            try {
                // PendingIntent.send throws a checked CanceledException, which a Runnable cannot
                // throw, so it is rethrown unchecked.
                n.contentIntent.send();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertAllOff(camera);
    }

    @Test
    public void secondTapOnTheKeyguardWidgetTurnsLightOff() throws Exception {
        // The light is turned on from the home-screen widget and off from the keyguard one, so the
        // on/off state is shared by both kinds.
        tapHomeWidget();
        Camera camera = (Camera) widgetState("mCamera");
        waitFor(() -> shadowOf(awm).getViewFor(keyguardId).findViewById(R.id.relativeLayoutKeyguardWidget).performClick());
        assertAllOff(camera);
    }

    @Test
    public void withoutTorchModeTheFlashIsTurnedOn() throws Exception {
        setFlashModes("auto", "on", "off");
        tapHomeWidget();
        assertTrue(Widget.mIsLightOn);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode());
    }

    @Test
    public void deviceWithoutFlashOnlyToasts() throws Exception {
        // Overrides setUp's flash feature for this test only.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        tapHomeWidget();
        assertEquals("Device has no camera flash", ShadowToast.getTextOfLatestToast());
        assertFalse(Widget.mIsLightOn);
        assertNull(notification());
        assertEquals(R.drawable.widget_img_center_medium_off_black, shownImage(homeId, R.id.imageViewHomescreenWidget));
    }

    @Test
    public void cameraWithoutFlashModesToastsAndTheNextTapWorks() throws Exception {
        // The cast passes a null array rather than an array holding one null element, so
        // setFlashModes takes its remove branch.
        setFlashModes((String[]) null);
        tapHomeWidget();
        assertEquals("Error setting camera parameters, please report this problem!", ShadowToast.getTextOfLatestToast());
        assertFalse(Widget.mIsLightOn);
        assertNull(notification());
        assertEquals(R.drawable.widget_img_center_medium_off_black, shownImage(homeId, R.id.imageViewHomescreenWidget));

        // After the failed tap, a working camera must let the next tap turn the light on.
        setFlashModes("off", "on", "torch");
        tapHomeWidget();
        assertTrue(Widget.mIsLightOn);
    }

    @Test
    public void updateRedrawsStoredImagesAndDefaultsTheUnknown() {
        // newId has nothing stored, so the update must show and store the default
        // widget_img_app_icon_off.
        int newId = shadowOf(awm).createWidget(WidgetHomescreen.class, R.layout.pureflashlight_homescreen_layout);
        // The stored image changes after setUp, so the update must read the preferences again
        // rather than reuse the image pushed earlier.
        Utils.storeDrawableForWidgetId(ctx, homeId, R.drawable.widget_img_top_left_off);
        update(WidgetHomescreen.class, homeId, newId);
        update(WidgetKeyguard.class, keyguardId);

        assertEquals(R.drawable.widget_img_top_left_off, shownImage(homeId, R.id.imageViewHomescreenWidget));
        assertEquals(R.drawable.keyguard_img_center_off, shownImage(keyguardId, R.id.imageViewKeyguardWidget));
        assertEquals(R.drawable.widget_img_app_icon_off, shownImage(newId, R.id.imageViewHomescreenWidget));
        assertEquals(R.drawable.widget_img_app_icon_off, Utils.getDrawableFromWidgetId(ctx, newId));
    }

    @Test
    public void removingWidgetsForgetsThemAndReleasesWakeLocks() throws Exception {
        tapHomeWidget();
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(ctx, WidgetHomescreen.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, homeId));
        shadowOf(Looper.getMainLooper()).idle();
        // 0 means no drawable is stored for that id.
        assertEquals(0, Utils.getDrawableFromWidgetId(ctx, homeId));
        assertFalse(ctx.getSharedPreferences(Utils.LAYOUTS_PREFS_NAME, Context.MODE_PRIVATE).contains("" + homeId));
        assertNotEquals(0, Utils.getDrawableFromWidgetId(ctx, keyguardId));
        // Deleting one widget leaves the light's wake lock held; only the disable broadcast, sent
        // when the last widget goes, releases both locks.
        assertTrue(held("mPartialWakeLock"));

        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(ctx, WidgetHomescreen.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(held("mPartialWakeLock"));
        assertFalse(held("mScreenDimWakeLock"));
    }

    @Test
    public void coveringTheProximitySensorTurnsAllOff() throws Exception {
        saveMode(Utils.POCKET_OFF_PREF);
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a 5 cm maximum range, a reading of 5 is not nearer than the range, so the light
        // stays on; the reading of 0 is nearer and switches everything off.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sm).addSensor(proximity);
        tapHomeWidget();
        Camera camera = (Camera) widgetState("mCamera");

        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5f}).build());
        assertTrue(Widget.mIsLightOn);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
        assertAllOff(camera);
        // The detector's listener must be unregistered once the light is off.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void shakingTurnsAllOff() throws Exception {
        saveMode(Utils.SHAKE_OFF_PREF);
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        tapHomeWidget();
        Camera camera = (Camera) widgetState("mCamera");

        // sqrt(0.25 + 1 + 96.04) is about 9.86, which is roughly 1.0 g, below the 2.5 g threshold,
        // so the light stays on. The next event gives sqrt(625 + 144 + 96.04), about 29.4, which
        // is roughly 3.0 g, so it counts as a shake.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0.5f, 1f, 9.8f}).build());
        assertTrue(Widget.mIsLightOn);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {25f, 12f, 9.8f}).build());
        assertAllOff(camera);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void missingSensorStillLetsTheLightOn() throws Exception {
        // No proximity sensor or accelerometer is added, so neither detector can start; the light
        // must still come on, and both detector fields are expected to stay null.
        saveMode(Utils.POCKET_OFF_PREF);
        saveMode(Utils.SHAKE_OFF_PREF);
        tapHomeWidget();
        assertTrue(Widget.mIsLightOn);
        assertNotNull(notification());
        assertNull(widgetState("mPocketDetector"));
        assertNull(widgetState("mShakeDetector"));
    }
}
