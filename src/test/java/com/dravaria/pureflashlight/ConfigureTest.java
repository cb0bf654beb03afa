/*
 * Drives ConfigureHomescreen and ConfigureKeyguard under Robolectric, each opened with an
 * ACTION_APPWIDGET_CONFIGURE intent for a widget id that the shadow AppWidgetManager has just
 * created. Helpers open a screen, click its views and answer the latest AlertDialog, idling the
 * main looper after each step so that work posted by the click has run before the asserts. The
 * tests check the style picker, the preferences stored on Completed, the view pushed to the
 * widget, and the result handed back to the launcher. They also check the confirmation dialogs for
 * quick mode, pocket-off and Cancel, and the Donate button.
 */
package com.dravaria.pureflashlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The configure screens as the launcher opens them for a widget it has just placed.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {

    /**
     * Robolectric's application; the preferences and broadcasts checked below are read through it.
     */
    private Application ctx;
    private AppWidgetManager awm;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(ctx);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and it has
     * read the widget id from the intent.
     */
    private <T extends Configure> T open(Class<T> screen, int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Idling runs anything the click posted, such as showing a dialog, before the test looks for
     * it.
     */
    private void click(Activity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a button of the most recently shown dialog; button is AlertDialog.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. With no dialog shown, getLatestAlertDialog gives null and this throws.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the resource id the ImageView's drawable was made from. It works both on the
     * activity's own views and on the view the shadow AppWidgetManager inflates from the
     * RemoteViews pushed to a widget.
     */
    private static int imageOf(View view, int imageViewId) {
        return shadowOf(((ImageView) view.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homescreenWidgetIsPlacedWithTheChosenStyle() {
        // createWidget binds a new id to the provider and inflates the given layout as the
        // widget's starting view.
        int id = shadowOf(awm).createWidget(WidgetHomescreen.class, R.layout.pureflashlight_homescreen_layout);
        ConfigureHomescreen screen = open(ConfigureHomescreen.class, id);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageViewStyle).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnShakeOff).getVisibility());

        click(screen, R.id.btnStyle);
        ShadowAlertDialog styles = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The home-screen picker offers 14 styles; picking index 7, the eighth entry, must show
        // widget_img_center_medium_off_black in the preview.
        assertEquals(14, styles.getItems().length);
        styles.clickOnItem(7);
        assertEquals(R.drawable.widget_img_center_medium_off_black, imageOf(screen.getWindow().getDecorView(), R.id.imageViewStyle));

        click(screen, R.id.btnCompleted);
        // The drawable is stored by its resource entry name, keyed by the widget id turned into a
        // string.
        assertEquals("widget_img_center_medium_off_black",
                ctx.getSharedPreferences(Utils.DRAWABLES_PREFS_NAME, 0).getString("" + id, null));
        assertEquals(Utils.WidgetLayout.HOMESCREEN, Utils.getLayoutFromWidgetId(ctx, id));
        // getViewFor gives the view built from the last RemoteViews pushed for this id, so this
        // proves Completed updated the placed widget.
        assertEquals(R.drawable.widget_img_center_medium_off_black, imageOf(shadowOf(awm).getViewFor(id), R.id.imageViewHomescreenWidget));
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The -1 default makes a missing id extra fail the comparison.
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());

        // The pushed view's tap goes to the home-screen widget
        shadowOf(awm).getViewFor(id).findViewById(R.id.relativeLayoutHomescreenWidget).performClick();
        // The test expects the tap's broadcast to be the first one recorded; no other broadcast is
        // expected before it.
        Intent tap = shadowOf(ctx).getBroadcastIntents().get(0);
        assertEquals(Utils.WIDGET_CLICK_ACTION, tap.getAction());
        assertEquals(WidgetHomescreen.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void keyguardWidgetIsPlacedWithTheChosenStyle() {
        int id = shadowOf(awm).createWidget(WidgetKeyguard.class, R.layout.pureflashlight_keyguard_layout);
        ConfigureKeyguard screen = open(ConfigureKeyguard.class, id);

        click(screen, R.id.btnStyle);
        ShadowAlertDialog styles = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The keyguard picker offers only 3 styles; index 2 maps to keyguard_img_center_off_black.
        assertEquals(3, styles.getItems().length);
        styles.clickOnItem(2);

        click(screen, R.id.btnCompleted);
        assertEquals(Utils.WidgetLayout.KEYGUARD, Utils.getLayoutFromWidgetId(ctx, id));
        // getDrawableFromWidgetId turns the stored name back into a resource id.
        assertEquals(R.drawable.keyguard_img_center_off_black, Utils.getDrawableFromWidgetId(ctx, id));
        assertEquals(R.drawable.keyguard_img_center_off_black, imageOf(shadowOf(awm).getViewFor(id), R.id.imageViewKeyguardWidget));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        shadowOf(awm).getViewFor(id).findViewById(R.id.relativeLayoutKeyguardWidget).performClick();
        assertEquals(WidgetKeyguard.class.getName(), shadowOf(ctx).getBroadcastIntents().get(0).getComponent().getClassName());
    }

    @Test
    public void quickModeIsConfirmedSavedAndShownAgain() {
        int id = shadowOf(awm).createWidget(WidgetHomescreen.class, R.layout.pureflashlight_homescreen_layout);
        ConfigureHomescreen screen = open(ConfigureHomescreen.class, id);
        ToggleButton quick = screen.findViewById(R.id.btnQuickMode);
        assertFalse(quick.isChecked());

        click(screen, R.id.btnQuickMode);
        ShadowAlertDialog warning = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The warning cannot be dismissed by back or an outside tap, so only its buttons close it.
        assertEquals("WARNING!!", warning.getTitle());
        assertFalse(warning.isCancelable());
        // Answering No must leave the toggle unchecked.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(quick.isChecked());

        click(screen, R.id.btnQuickMode);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(quick.isChecked());
        click(screen, R.id.btnCompleted);
        // A confirmed quick mode is read back as compatibility mode being off.
        assertFalse(Utils.isCompatibilityMode(ctx));

        // Reopening through the keyguard screen with the same id shows the saved choice, so it is
        // not tied to the screen class.
        ConfigureKeyguard again = open(ConfigureKeyguard.class, id);
        assertTrue(((ToggleButton) again.findViewById(R.id.btnQuickMode)).isChecked());
    }

    @Test
    public void pocketOffIsConfirmedSavedAndShownAgain() {
        int id = shadowOf(awm).createWidget(WidgetHomescreen.class, R.layout.pureflashlight_homescreen_layout);
        ConfigureHomescreen screen = open(ConfigureHomescreen.class, id);
        click(screen, R.id.btnPocketOff);
        assertEquals("Pocket-off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        click(screen, R.id.btnCompleted);
        assertTrue(Utils.isPocketOffMode(ctx));
        // A fresh screen must read the saved pocket-off choice and show the toggle checked.
        assertTrue(((ToggleButton) open(ConfigureHomescreen.class, id).findViewById(R.id.btnPocketOff)).isChecked());
    }

    @Test
    public void cancelAsksAndOnlyYesCancels() {
        int id = shadowOf(awm).createWidget(WidgetHomescreen.class, R.layout.pureflashlight_homescreen_layout);
        ConfigureHomescreen screen = open(ConfigureHomescreen.class, id);
        click(screen, R.id.btnCancel);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Answering No keeps the screen open.
        assertFalse(screen.isFinishing());

        click(screen, R.id.btnCancel);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // Answering Yes finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void donateOpensTheDonateScreen() {
        int id = shadowOf(awm).createWidget(WidgetHomescreen.class, R.layout.pureflashlight_homescreen_layout);
        ConfigureHomescreen screen = open(ConfigureHomescreen.class, id);
        click(screen, R.id.btnDonate);
        // getNextStartedActivity takes the intent the Donate click started.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(DonateActivity.class.getName(), started.getComponent().getClassName());

        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, started).setup().get();
        // The donate layout's root is the first child of the content frame and must be a TextView.
        TextView text = (TextView) ((android.view.ViewGroup) donate.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ctx.getString(R.string.donate_text), text.getText().toString());
    }
}
