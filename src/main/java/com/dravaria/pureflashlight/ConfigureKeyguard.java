package com.dravaria.pureflashlight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Manages configuration of Keyguard widgets. Configure and initialize the initial widget based on the user's input.
 */
public class ConfigureKeyguard extends Configure {
        /**
         * Keyguard styles use a separate set of drawables. The default is the keyguard app icon,
         * kept if no style is chosen.
         */
        private int mDrawable = R.drawable.keyguard_img_app_icon_off;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        }

        @Override
        public void onClick(View v) {
                // The base class handles every button except btnStyle, which is handled below
                // against the keyguard style list.
                super.onClick(v);  // Handle the mode, cancel, completion and donate button presses

                switch(v.getId()) {
                        case R.id.btnStyle: {
                                        AlertDialog.Builder builderStyle = new AlertDialog.Builder(this);
                                        builderStyle.setTitle(R.string.pick_style)
                                        .setItems(R.array.keyguard_style_array, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                                setKeyguardWidgetStyle(which);
                                                        }
                                                }
                                               );
                                        Dialog dStyle = builderStyle.create();
                                        dStyle.show();
                        } break;
                }
        }

        /**
         * Sets the widget image preview based on a selected style.
         * @param style - the index of the selected style in R.array.keyguard_style_array
         */
        private void setKeyguardWidgetStyle(int style) {
                // This reset means an index outside 0 to 2 falls back to the app icon. The case
                // order must match R.array.keyguard_style_array.
                mDrawable = R.drawable.keyguard_img_app_icon_off; // Default in the event of an invalid value for 'style'
                switch(style) {
                        case 0: mDrawable = R.drawable.keyguard_img_app_icon_off; break;
                        case 1: mDrawable = R.drawable.keyguard_img_center_off; break;
                        case 2: mDrawable = R.drawable.keyguard_img_center_off_black; break;                       
                }

                mImagePreview.setImageResource(mDrawable);
        }

        @Override
        protected void buildWidget() {
                // Store the prefs for the new widget
                Utils.storeDrawableForWidgetId(getApplicationContext(), mAppWidgetId, mDrawable);
                // The layout is stored as KEYGUARD, so later redraws of this widget ID use the
                // keyguard layout rather than the homescreen one.
                Utils.storeLayoutForWidgetId(getApplicationContext(), mAppWidgetId, Utils.WidgetLayout.KEYGUARD);

                // Update ImageView in the configuration pane from the user's latest selection
                mImagePreview.setImageResource(mDrawable);

                // Initialize RemoteViews with the user's default image
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.pureflashlight_keyguard_layout);
                views.setImageViewResource(R.id.imageViewKeyguardWidget, mDrawable);

                // Set up a click handler for the whole layout
                Intent intent = new Intent(getApplicationContext(), WidgetKeyguard.class);
                intent.setAction(Utils.WIDGET_CLICK_ACTION);
                // Like the homescreen widget, this uses request code 0, no flags and no widget ID,
                // so all keyguard widgets share one broadcast.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
                views.setOnClickPendingIntent(R.id.relativeLayoutKeyguardWidget, pendingIntent);

                // Initialize the AppWidget's RemoteViews
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                appWidgetManager.updateAppWidget(mAppWidgetId, views);
        }

}
