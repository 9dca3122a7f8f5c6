/*
 * List adapter for the settings screen, backed by the handler's tableRows. Each getView call
 * inflates a fresh layout chosen by the row's style, then binds text, thumbnail and switch in
 * turn. The handler's itemsEnabled flag is shared state: the master switch sets it and calls
 * notifyDataSetChanged, and every other row reads it on rebind to fade itself and block clicks.
 * Text fields write each edit straight into their StringSetting. Switches write their
 * BooleanSetting, except the location switch, which opens the location settings screen instead.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.Manifest;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PushTokens;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.EditTextIme;

import java.util.List;

public class SettingsAdapter<T> extends BaseArrayAdapter<T> {
   private Context context = null;
   private SettingsHandler settingsHandler = null;

   public SettingsAdapter(final Context context, int resId, final SettingsHandler settingsHandler) {
      // The handler's tableRows list is the backing list, so positions in getView index the same
      // list.
      super(context, resId, (List<? extends T>)settingsHandler.tableRows);
      this.context = context;
      this.settingsHandler = settingsHandler;
   }

   //region Binding Views
   private int getLayoutForRow(final SettingsRow row) {
      // A null row falls back to the plain row layout.
      SettingsRow.RowStyle rowStyle = row != null ? row.style : SettingsRow.RowStyle.NONE;
      switch(rowStyle) {
         case HEADER:
            return R.layout.settings_row_header;
         case SWITCH:
            return R.layout.settings_toggle_row;
         case TEXT_INPUT:
            return R.layout.settings_text_input;
         case NONE:
         default:
            return R.layout.settings_row;
      }
   }

   private void bindSwitchRow(final SettingsRow row, final View rowView) {
      if(row != null && row.setting instanceof BooleanSetting) {
         final ViewGroup container = rowView.findViewById(R.id.setting_control_container);

         // The switch is built in code with an AppCompat-themed context so SwitchCompat can
         // resolve its styling.
         Context rowContext = new ContextThemeWrapper(getContext(), R.style.Theme_AppCompat_Light_DarkActionBar);
         final SwitchCompat switchControl = new SwitchCompat(rowContext);

         // Without a container the switch is still configured, but it is not shown.
         if(container != null) {
            container.addView(switchControl);
         }

         switchControl.setFocusable(false);
         switchControl.setId(R.id.toggle_switch);

         final BooleanSetting switchSetting = (BooleanSetting)row.setting;
         // The master switch is always clickable. Every other switch is clickable only while
         // itemsEnabled is true.
         if(switchSetting.featureType != Setting.FeatureType.MASTER) {
            switchControl.setClickable(settingsHandler.itemsEnabled);
            switchControl.setFocusable(!settingsHandler.itemsEnabled);
         }

         // location will check the actual system permission in the case the user has changed it at the OS level
         boolean checked = switchSetting.featureType == Setting.FeatureType.LOCATION ? TheChurchApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) : switchSetting.getBooleanValue();

         // The checked state is set before the listener is attached, so filling the initial value
         // does not fire onCheckedChanged.
         switchControl.setChecked(checked);
         switchControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // For the location row the tap does not write the setting. The shown state comes
               // from the permission check on the next rebind.
               if(switchSetting.featureType == Setting.FeatureType.LOCATION) {
                  // open the location settings
                  NavigationHandler.navigate("locationSettings", (String)null, getContext());
               } else {
                  // Non-master switches only change the in-memory value here. Only the master
                  // calls saveValue in this listener.
                  switchSetting.setBooleanValue(isChecked);

                  if(switchSetting.featureType == Setting.FeatureType.MASTER) {
                     // master switch toggled, so save its state
                     switchSetting.saveValue();

                     if(isChecked && switchSetting.appKey != null) {
                        // notifications are being turned on; register for push if there is no push token yet
                        AppHandler appHandler = settingsHandler.getAssociatedAppHandler();
                        if(appHandler != null) {
                           boolean appHasPushToken = PushTokens.hasPushToken(appHandler);
                           if(!appHasPushToken && appHandler.supportsPushNotifications()) {
                              // we don't have a push token, so register for push
                              PushTokens.registerForPush(appHandler);
                           }
                        }
                     }

                     // enable or disable the rest of the switches
                     settingsHandler.itemsEnabled = isChecked;
                     // Rebinding every row reapplies alpha and clickability from the new
                     // itemsEnabled value.
                     notifyDataSetChanged();
                  }
               }
            }
         });
      }
   }

   private void bindTextRow(SettingsRow row, View rowView) {
      if(row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER) {
         // adjust name if it's the master switch so that we have localization but also dynamic ON/OFF values
         row.setName(context.getResources().getString(settingsHandler.itemsEnabled ? R.string.on : R.string.off));
      }

      final SettingsRow.RowStyle style = (row != null) ? row.style : SettingsRow.RowStyle.NONE;
      switch(style) {
         case TEXT_INPUT:
            // The views are paired with the row's settings by index, so only the first min(2,
            // settings) entries are bound. For example, with three settings the third is ignored;
            // with one, row_alt is left untouched.
            int[] rowIds = new int[] { R.id.row_name, R.id.row_alt };
            int numRowIds = rowIds.length;

            int rowSettings = row.settings != null ? row.settings.size() : 0;

            int min = Math.min(numRowIds, rowSettings);
            for(int i = 0; i < min; i++) {
               // Every setting in a TEXT_INPUT row is assumed to be a StringSetting.
               final StringSetting stringSetting = (StringSetting)row.settings.get(i);
               // The text is filled before the TextWatcher is added, so the initial value is not
               // written back into the setting.
               ViewUtils.setText(rowView, rowIds[i], stringSetting.getStringValue(), false);

               final EditTextIme editText = rowView.findViewById(rowIds[i]);
               editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                  @Override
                  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                     boolean handled = false;
                     // On Done the keyboard is hidden and focus is cleared. The method still
                     // returns false, so the action is not reported as consumed.
                     if(actionId == EditorInfo.IME_ACTION_DONE) {
                        // hide soft keyboard
                        InputMethodManager imm = (InputMethodManager)TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        editText.clearFocus();
                     }

                     return handled;
                  }
               });

               editText.setOnImeListener(new EditTextIme.OnImeListener() {
                  @Override
                  public void onIme(int keyCode, KeyEvent event) {
                     // dismiss editing upon Enter or Back keys
                     boolean doClearFocus = false;
                     // Back is acted on when the key is released, and Enter when it is pressed.
                     // Either one ends editing by clearing focus.
                     if(event.getAction() == KeyEvent.ACTION_UP) {
                        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                           doClearFocus = true;
                        }
                     } else if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        if(keyCode == KeyEvent.KEYCODE_ENTER) {
                           doClearFocus = true;
                        }
                     }

                     if(doClearFocus) {
                        editText.clearFocus();
                     }
                  }
               });

               editText.addTextChangedListener(new TextWatcher() {
                  @Override
                  public void afterTextChanged(Editable s) {

                  }

                  @Override
                  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                  }

                  @Override
                  public void onTextChanged(CharSequence s, int start, int before, int count) {
                     // Each change stores the field's full current text. Nothing is saved or
                     // uploaded from here.
                     stringSetting.setStringValue(s.toString());
                  }
               });
            }

            break;
         case NONE:
         case HEADER:
         default:
            ViewUtils.setText(rowView, R.id.row_name, row.getName(), true);
            // When sapPropertyKey is set, the secondary text is the app instance constant for that
            // key instead of the row's own alternative text.
            ViewUtils.setText(rowView, R.id.row_alt, StringUtils.isNotEmpty(row.sapPropertyKey) ? ApplicationInstance.getCurrentInstance().getConstant(row.sapPropertyKey) : row.getAlternative(), true);
            break;
      }
   }

   private void bindThumbnail(SettingsRow row, View rowView) {
      ImageView thumbnailImageView = rowView.findViewById(R.id.row_thumbnail);
      if(thumbnailImageView != null) {
         // The thumbnail view's layout width picks the best asset key. With no key, no image is
         // set and the row indicator is hidden.
         String key = row.getOptimalKey(thumbnailImageView.getLayoutParams().width, 0, null);
         if(key != null) {
            thumbnailImageView.setImageBitmap(LocalCache.getCachedBitmap(key, thumbnailImageView.getLayoutParams().width));
         } else {
            rowView.findViewById(R.id.row_indicator).setVisibility(View.GONE);
         }
      }
   }

   public void setSwitchChecked(View rowView, boolean checked) {
      // Finds the switch by the id that bindSwitchRow assigns.
      final SwitchCompat switchControl = rowView.findViewById(R.id.toggle_switch);
      if(switchControl != null) {
         switchControl.setChecked(checked);
      }
   }

   public boolean isSwitchChecked(View rowView) {
      final SwitchCompat switchControl = rowView.findViewById(R.id.toggle_switch);
      return switchControl != null && switchControl.isChecked();
   }
   //endregion

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // A null entry is replaced with an empty SettingsRow, so the binders below always receive a
      // row object.
      final SettingsRow row = settingsHandler.tableRows.get(position) != null ? settingsHandler.tableRows.get(position) : new SettingsRow();

      // convertView is never reused and a new view is inflated each time. This is why
      // bindSwitchRow can add a switch without checking for an existing one.
      View rowView = ViewUtils.inflate(getLayoutForRow(row), null, getContext());
      if(row.setting != null) {
         if(row.setting.featureType != Setting.FeatureType.MASTER) {
            // fade labels by 75% for all setting rows except the master setting when the master switch is off
            ViewUtils.setAlpha(rowView, settingsHandler.itemsEnabled ? 1f : 0.25f);
         } else {
            // highlight the master settings row
            rowView.setBackgroundColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.settings_row_master_background));
         }
      }

      bindTextRow(row, rowView);
      bindThumbnail(row, rowView);
      bindSwitchRow(row, rowView);

      return rowView;
   }
}
