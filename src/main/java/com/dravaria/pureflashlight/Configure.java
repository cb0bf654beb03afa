/*
 * Runs the setup screen shown when a flashlight widget or shortcut is added, and decides what
 * result the host receives. onCreate reads the widget id from the launching intent, loads the
 * quick-mode and pocket-off toggles from settings kept by Utils, and presets a canceled result.
 * Turning a toggle on opens a non-cancelable confirmation dialog whose buttons settle its final
 * state, while turning it off takes effect at once. The Completed button writes the toggles to
 * shared preferences, calls the buildWidget hook that ConfigureHomescreen and ConfigureKeyguard
 * override to store the chosen image and draw the widget, then returns an OK result and finishes.
 */
package com.dravaria.pureflashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

/**
 * Manages widget configuration; does nothing if the widget is a shortcut.
 */
public abstract class Configure extends Activity implements View.OnClickListener {
        /**
         * The toggles are the only record of the user's choices until Completed is pressed, when
         * each one's checked state is read once and written to shared preferences.
         */
        protected ToggleButton mBtnPocketOff;
        protected ToggleButton mBtnQuickMode;
        protected ToggleButton mBtnShakeOff;
        /**
         * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID;
         * subclasses use it as the key for the stored drawable and layout and as the target of
         * updateAppWidget.
         */
        protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        /**
         * Set in onCreate; subclasses show the chosen style image in it, both when a style is
         * picked and again in buildWidget.
         */
        protected ImageView mImagePreview = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.pureflashlight_config_layout);

                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                        // Extras that lack the id key also leave the id invalid, through the
                        // default passed here.
                        mAppWidgetId = extras.getInt(
                                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                                        AppWidgetManager.INVALID_APPWIDGET_ID);
                } else {
                        // No extra - cannot get widget ID; this may actually mean that
                        // we have a shortcut instead of a widget?
                        Log.w("PFW - Configure", "onCreate - no extra?");
                }

                // Views can only be looked up after setContentView has inflated the layout; the
                // toggles are kept in fields because click handlers and dialog callbacks read them
                // later.
                mImagePreview = findViewById(R.id.imageViewStyle);
                Button btnStyle = findViewById(R.id.btnStyle);
                mBtnQuickMode = findViewById(R.id.btnQuickMode);
                mBtnShakeOff = findViewById(R.id.btnShakeOff);
                // Hidden from view, and its checked state is never set here, yet it is still saved
                // under SHAKE_OFF_PREF on completion.
                mBtnShakeOff.setVisibility(View.GONE);
                mBtnPocketOff = findViewById(R.id.btnPocketOff);
               
                Button btnDonate = findViewById(R.id.btnDonate);
                Button btnCancel = findViewById(R.id.btnCancel);
                Button btnCompleted = findViewById(R.id.btnCompleted);

                // The activity itself handles these clicks and dispatches on view id in onClick;
                // btnStyle is registered here but only the subclass overrides act on it.
                btnStyle.setOnClickListener(this);
                mBtnQuickMode.setOnClickListener(this);
                mBtnPocketOff.setOnClickListener(this);
                                
                btnDonate.setOnClickListener(this);
                btnCancel.setOnClickListener(this);
                btnCompleted.setOnClickListener(this);

                // ...yes, these are the Quick-Mode buttons (just reversed)
                mBtnQuickMode.setChecked(!Utils.isCompatibilityMode(getApplicationContext())); 
                // Both toggles start from the stored settings, so reopening this screen shows the
                // choices last saved by a completed setup.
                mBtnPocketOff.setChecked(Utils.isPocketOffMode(getApplicationContext()));
                
                // Any exit other than a finished Completed press, including Back, reports
                // RESULT_CANCELED, which tells the widget host not to keep the new widget.
                setResult(RESULT_CANCELED); // Until the user completes the configuration, return "canceled" as a result
        }

        @Override
        public void onClick(View v) {
                // Subclass overrides call this first and then handle btnStyle, which has no case
                // here and so passes through unchanged.
                switch(v.getId()) {
                        case R.id.btnQuickMode:
                                // A ToggleButton has already flipped by the time its click
                                // arrives, so isChecked reports the new state. Example: quick mode
                                // is off, the user taps it, it becomes checked and the dialog
                                // opens; Cancel sets it back to unchecked, Confirm leaves it
                                // checked. With setCancelable(false), one of the two buttons
                                // always decides.
                                if(mBtnQuickMode.isChecked()) {
                                	AlertDialog.Builder builderQuick = new AlertDialog.Builder(this);
                                    builderQuick.setTitle("WARNING!!")
                                    .setMessage(R.string.quick_mode_description)
                                    .setCancelable(false)
                                    .setPositiveButton("Confirm",
                                                    new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                mBtnQuickMode.setChecked(true);
                                                            }
                                                    }
                                                   )
                                    .setNegativeButton("Cancel",
                                                    new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                mBtnQuickMode.setChecked(false);
                                                            }
                                                    }
                                                   );                                       
                                    Dialog dQuick = builderQuick.create();
                                    dQuick.show();
                                }
								else
								{
									// Turning quick mode off needs no confirmation; this call only
									// restates the already-unchecked state.
									mBtnQuickMode.setChecked(false);
								}
										
                                break;
                                
                        case R.id.btnShakeOff:
                                // Same confirm-on-enable pattern as quick mode, with Yes keeping
                                // and No clearing the toggle.
                                if(mBtnShakeOff.isChecked()) {
                                	AlertDialog.Builder builderShake = new AlertDialog.Builder(this);
                                    builderShake.setTitle("Shake-off").setMessage(R.string.shake_off_description)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes",
                                                    new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                mBtnShakeOff.setChecked(true);
                                                            }
                                                    }
                                                   )
                                    .setNegativeButton("No",
                                                    new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                mBtnShakeOff.setChecked(false);
                                                            }
                                                    }
                                                   );
                                    Dialog dShake = builderShake.create();
                                    dShake.show();		
								}
                                else
                                {
                                	mBtnShakeOff.setChecked(false);
                                }
                                break;
                                
                        case R.id.btnPocketOff:
                                // Pocket-off follows the same pattern: only enabling it is
                                // confirmed, and No reverts the toggle.
                                if(mBtnPocketOff.isChecked()) {
									AlertDialog.Builder builderPocket = new AlertDialog.Builder(this);
                                    builderPocket.setTitle("Pocket-off").setMessage(R.string.pocket_off_description)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes",
                                                    new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                mBtnPocketOff.setChecked(true);
                                                            }
                                                    }
                                                   )
                                    .setNegativeButton("No",
                                                    new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                mBtnPocketOff.setChecked(false);
                                                            }
                                                    }
                                                   );
                                    Dialog dPocket = builderPocket.create();
                                    dPocket.show();
		
								}
                                else
                                {
                                	mBtnPocketOff.setChecked(false);
                                }
                                break;
                                
                        case R.id.btnCancel: {	                     	
                                	// Leaving also asks first: Yes reports RESULT_CANCELED and
                                	// closes the screen, while No just dismisses the dialog and
                                	// keeps the screen open with its choices intact.
                                	AlertDialog.Builder builderCancel = new AlertDialog.Builder(this);
                                	builderCancel.setTitle("Warning").setMessage(R.string.confirm_cancel)
                                    .setCancelable(false)
                                    .setPositiveButton("Yes",
                                                       new DialogInterface.OnClickListener() {
                                                           public void onClick(DialogInterface dialog, int id) {
                                                               setResult(RESULT_CANCELED);      
                                                               finish();
                                                           }

                                                       }
                                                       )
                                    .setNegativeButton("No",
                                                       new DialogInterface.OnClickListener() {
                                                           public void onClick(DialogInterface dialog, int id) {                                             
                                                           }
                                                       }
                                                       );
                                    Dialog dCancel = builderCancel.create();
                                    dCancel.show();
                                	               	      	
                        		 break;        	
                        }                       
                        
                        case R.id.btnCompleted:
                                // Save the user's modes for future recall (with the next widget that gets created)
                                SharedPreferences otherPrefs = getApplicationContext().getSharedPreferences(Utils.OTHER_PREFS_NAME, Context.MODE_MULTI_PROCESS);
                                SharedPreferences.Editor editorOther = otherPrefs.edit();

                                // ...yes, these are the Quick-Mode buttons (just reversed)
                                editorOther.putBoolean(Utils.COMPATIBILITY_PREF, !mBtnQuickMode.isChecked());                              
                                // Saved as it stands; no code in this class changes the hidden
                                // shake-off toggle.
                                editorOther.putBoolean(Utils.SHAKE_OFF_PREF, mBtnShakeOff.isChecked());
                                editorOther.putBoolean(Utils.POCKET_OFF_PREF, mBtnPocketOff.isChecked());

                                // commit writes synchronously and returns false on failure; a
                                // failure is only logged, and the widget is still built and OK
                                // still returned.
                                boolean success = editorOther.commit();
                                if(!success) {
                                        Log.e("PFW - Configure", "onClick - failed to commit shared prefs :/");
                                }

                                // Build a new widget (if any) based on the user's config
                                buildWidget();

                                // Return "OK" to signal to Android that the new widget (or shortcut!) was created
                                Intent resultValue = new Intent();
                                // Only a valid id is echoed back; without one, for example when
                                // the screen was opened with no extras, the OK result carries no
                                // id extra.
                                if(mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                                }
                                // OK is set only after buildWidget has run, so the host accepts
                                // the widget once its stored settings and first RemoteViews exist.
                                setResult(RESULT_OK, resultValue);

                                finish();
                                break;

                        case R.id.btnDonate:                           
                                // Opens the donation screen on top; this screen stays open
                                // underneath and its preset result is unchanged.
                                Intent donateIntent = new Intent(this, DonateActivity.class);
                                startActivity(donateIntent);
                                break;
                }
        }

        /**
         * Builds a new PFW widget based on the user's configuration. The base class takes no action, as the default
         * configuration results in a shortcut that requires no updates; subclasses are responsible for adding
         * behavior to this method.
         */
        protected void buildWidget() {
                // The base hook only logs. ConfigureHomescreen and ConfigureKeyguard override it
                // to store the chosen drawable and layout under mAppWidgetId, attach a
                // WIDGET_CLICK_ACTION broadcast to the widget, and push the RemoteViews through
                // AppWidgetManager.
                Log.w("PFW - Configure", "buildWidget - nothing to build (shortcut?)");
        }

}
