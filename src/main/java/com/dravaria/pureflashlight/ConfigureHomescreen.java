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
 * Manages configuration of Home screen widgets. Configure and initialize the initial widget based on the user's input.
 */
public class ConfigureHomescreen extends Configure {
        /**
         * Holds the resource ID of the style the user picked. It keeps the app-icon default if no
         * style is chosen before completing.
         */
        private int mDrawable = R.drawable.widget_img_app_icon_off;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
        }

        @Override
        public void onClick(View v) {
                // The base class ignores btnStyle and this switch ignores every other ID, so each
                // click is handled exactly once.
                super.onClick(v);  // Handle the mode, cancel, completion and donate button presses
                switch(v.getId()) {
                        case R.id.btnStyle: {
                                        AlertDialog.Builder builderStyle = new AlertDialog.Builder(this);
                                        builderStyle.setTitle(R.string.pick_style)
                                        .setItems(R.array.style_array, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                                setWidgetStyle(which);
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
         * @param style - the index of the selected style in R.array.style_array
         */
        private void setWidgetStyle(int style) {
                // This reset means an index outside 0 to 13 falls back to the app icon. The case
                // order must stay in step with the entries of R.array.style_array.
                mDrawable = R.drawable.widget_img_app_icon_off; // Default in the event of an invalid value for 'style'
                switch(style) {
                        case 0: mDrawable = R.drawable.widget_img_app_icon_off; break;
                        case 1: mDrawable = R.drawable.widget_img_center_medium_off; break;
                        case 2: mDrawable = R.drawable.widget_img_center_large_off; break;
                        case 3: mDrawable = R.drawable.widget_img_top_left_off; break;
                        case 4: mDrawable = R.drawable.widget_img_top_right_off; break;
                        case 5: mDrawable = R.drawable.widget_img_bottom_left_off; break;
                        case 6: mDrawable = R.drawable.widget_img_bottom_right_off; break;
                        case 7: mDrawable = R.drawable.widget_img_center_medium_off_black; break;
                        case 8: mDrawable = R.drawable.widget_img_center_large_off_black; break;
                        case 9: mDrawable = R.drawable.widget_img_top_left_off_black; break;
                        case 10: mDrawable = R.drawable.widget_img_top_right_off_black; break;
                        case 11: mDrawable = R.drawable.widget_img_bottom_left_off_black; break;
                        case 12: mDrawable = R.drawable.widget_img_bottom_right_off_black; break;
                        case 13: mDrawable = R.drawable.widget_img_invisible_off; break;                      
                }
                mImagePreview.setImageResource(mDrawable);
        }

        @Override
        protected void buildWidget() {
                // Store the prefs for the new widget
                Utils.storeDrawableForWidgetId(getApplicationContext(), mAppWidgetId, mDrawable);
                // The drawable and layout are stored per widget ID, presumably so the widget can
                // be redrawn later from those values. They are also written when mAppWidgetId is
                // INVALID_APPWIDGET_ID.
                Utils.storeLayoutForWidgetId(getApplicationContext(), mAppWidgetId, Utils.WidgetLayout.HOMESCREEN);

                // Update ImageView in the configuration pane from the user's latest selection
                mImagePreview.setImageResource(mDrawable);

                // Initialize RemoteViews with the user's default image
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.pureflashlight_homescreen_layout);
                views.setImageViewResource(R.id.imageViewHomescreenWidget, mDrawable);
               
                // Set up a click handler for the whole layout
                Intent intent = new Intent(getApplicationContext(), WidgetHomescreen.class);
                // The custom action is what the WidgetHomescreen receiver gets on a tap. The
                // intent carries no widget ID.
                intent.setAction(Utils.WIDGET_CLICK_ACTION);
                // Request code 0 and flags 0 mean every homescreen widget shares one
                // PendingIntent, so a tap cannot tell which widget was pressed.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
                views.setOnClickPendingIntent(R.id.relativeLayoutHomescreenWidget, pendingIntent);

                // Initialize the AppWidget's RemoteViews
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                appWidgetManager.updateAppWidget(mAppWidgetId, views);
        }

}
