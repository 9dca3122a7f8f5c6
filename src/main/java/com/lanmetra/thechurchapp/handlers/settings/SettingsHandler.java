/*
 * Navigation handler for a settings screen whose rows and upload settings are filled from JSON.
 * After parsing, it puts a master notifications row first when any row is a notification channel.
 * Otherwise, for the settings feed, it may append a location-permission row. It then records a
 * JSON snapshot of the setting states as a baseline. uploadSettings compares the current snapshot
 * with that baseline and queues an upload only on change; the response can dispatch navigation
 * items and refresh the app user.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.app.Activity;
import android.os.Build;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.locationSettings.LocationSettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.TimeFormatter;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsHandler extends NavigationHandler {
   /**
    * Baseline snapshot of setting states, taken once in parseJson and moved forward whenever
    * uploadSettings sees a change.
    */
   private String initialSettingStatesJson;
   @SerializedName("items")
   @Expose
   public List<SettingsRow> tableRows;
   @SerializedName("push_token_url")
   @Expose
   public String pushTokenUrl;
   @SerializedName("appkey")
   @Expose
   public String appKey;
   @Expose
   public String updateUrl;
   public boolean hasNotificationSettings = false;
   /**
    * Shared with SettingsAdapter, which fades and disables non-master rows while this is false.
    */
   public boolean itemsEnabled = true;

   protected SettingsFragment fragment = null;

   public SettingsHandler() {
      type = HandlerType.Settings;
   }

   @Override
   public GsonBuilder createBaseGsonBuilder() {
      return super.createBaseGsonBuilder().registerTypeAdapterFactory(SettingsGsonFactories.FACTORY);
   }

   @Override
   public String getTitle() {
      // With an icon header, the title is the name of the header's first item.
      if(getHeaderStyle() == Header.HeaderStyle.ICON)
         return header.getItem(0).getName();
      else
         return super.getTitle();
   }

   @Override
   public boolean parseJson(String json) {
      boolean rtn = super.parseJson(json);

      // If the base parse fails, no rows are inserted and no baseline is taken.
      if(!rtn) return false;

      // set hasNotificationSettings
      if(tableRows != null) {
         for(SettingsRow row : tableRows) {
            // The first NOTIFICATIONS_CHANNEL row found is enough to switch to the notification
            // flow.
            if(row.setting != null && row.setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL) {
               hasNotificationSettings = true;
               break;
            }
         }
      }

      if(hasNotificationSettings) {
         if(StringUtils.isNullOrEmpty(updateUrl)) {
            // there is no update URL, so use the default one
            updateUrl = ApiConfig.getInstance().getSettingsUpdateUrl();
         }

         // default to enabled
         BooleanSetting masterSetting = getMasterSetting(appKey);

         // insert master setting at top
         tableRows.add(0, new SettingsRow(masterSetting));

         itemsEnabled = masterSetting.getBooleanValue();
      } else {
         // The location row is added only when there are no notification settings and feedCacheKey
         // matches "settings".
         if (TimeFormatter.matches("settings", feedCacheKey)) {
            // add a row for the location permission setting
            LocationSettingsHandler locationHandler = (LocationSettingsHandler)NavigationHandler.CreateHandler("locationSettings", (String)null);

            if (locationHandler.isSupported()) {
               // location permissions are supported
               Setting locationSetting = new BooleanSetting(true);
               locationSetting.featureType = Setting.FeatureType.LOCATION;

               SettingsRow locationRow = new SettingsRow(locationSetting);
               locationRow.setName(TheChurchApp.getAppContext().getResources().getString(R.string.location));
               locationRow.setAssetKey("icon_settings_location");

               // The list is created if the JSON had no items, so the location row can stand
               // alone.
               if(tableRows == null) {
                  tableRows = new ArrayList<>();
               }
               tableRows.add(locationRow);
            }
         }
      }

      // Only the first successful parse with rows sets the baseline. Later parses keep the earlier
      // snapshot.
      if(tableRows != null && initialSettingStatesJson == null) {
         // don't do this if there are no rows (it will never be marked dirty)
         initialSettingStatesJson = getSettingStatesJson();
      }

      return rtn;
   }

   public AppHandler getAssociatedAppHandler() {
      // no associated app handler by default
      return null;
   }

   public static boolean notificationsEnabled(String appKey) {
      return getMasterSetting(appKey).getBooleanValue();
   }

   public static BooleanSetting getMasterSetting(String appKey) {
      // default to enabled
      BooleanSetting masterSetting = new BooleanSetting(true);
      masterSetting.featureType = Setting.FeatureType.MASTER;
      masterSetting.appKey = appKey;

      masterSetting.applySavedValue();

      return masterSetting;
   }

   private String getSettingStatesJson() {
      if(tableRows == null)
         return null;

      return new SettingStates(tableRows, appKey).toJson();
   }

   public void uploadSettings() {
      String json = getSettingStatesJson();

      // Equal JSON strings give equal hash codes, so an unchanged state returns early. A null
      // snapshot counts as 0.
      int latestHashCode = (json != null) ? json.hashCode() : 0;
      int initialHashCode = (initialSettingStatesJson != null) ? initialSettingStatesJson.hashCode() : 0;

      if(latestHashCode == initialHashCode) {
         // there is no need to upload because the settings of interest haven't changed since we initialized this handler
         return;
      }

      // the setting states have changed, so save them
      initialSettingStatesJson = json;

      if(updateUrl == null) {
         // we don't have a URL to upload to
         return;
      }

      AsyncDataUploader.UploadRequest updateSettings = new AsyncDataUploader.UploadRequest();
      updateSettings.authProviderId = authProviderId;
      updateSettings.body = json;
      updateSettings.isJson = true;
      updateSettings.url = updateUrl;

      boolean needsServerUpdate = false;
      // Any APP_USER row makes the completion callback refresh the app user on the current
      // BaseActivity.
      for(SettingsRow row : tableRows) {
         Setting s = row.setting;
         if(s == null) continue;

         if(s.featureType == Setting.FeatureType.APP_USER) {
            needsServerUpdate = true;
            break;
         }
      }

      final boolean requiresRefresh = needsServerUpdate;
      updateSettings.callback = new AsyncDataUploader.UploadRequest.UploadCallback() {
         @Override
         public void onQueueItemComplete(AsyncDataUploader.UploadRequest uploadItem, byte[] responseData) {
            TableHandler tableHandler = new TableHandler();
            // The response is parsed as table JSON, and its navigation items are dispatched only
            // if that parse succeeds.
            if(responseData != null && tableHandler.parseJson(new String(responseData))) {
               tableHandler.dispatchNavigationItems();
            }

            if (requiresRefresh) {
               Activity currentActivity = TheChurchApp.getCurrentActivity();

               if (currentActivity != null && currentActivity instanceof BaseActivity) {
                  BaseActivity baseActivity = (BaseActivity)currentActivity;

                  baseActivity.refreshAppUser();
               }
            }
         }

         @Override
         public void onQueueItemFailed(AsyncDataUploader.UploadRequest uploadItem, byte[] responseData) {

         }
      };

      // Without notification settings the key is "Settings_" plus the first setting's feature type
      // name, sent with PUT. For example, a lone location row gives "Settings_LOCATION". With
      // notification settings the key is "NotificationSettings", sent with POST.
      if(!hasNotificationSettings) {
         // master switch and channel switches
         updateSettings.key = "Settings_";
         updateSettings.method = "PUT";

         // append the feature type of the first setting found to the key
         for(SettingsRow row : tableRows) {
            Setting s = row.setting;
            if(s == null) continue;

            updateSettings.key = String.format("%s%s", updateSettings.key, s.featureType.name());
            break;
         }
      } else {
         // push notifications flow
         updateSettings.key = "NotificationSettings";
         updateSettings.method = "POST";
      }

      // The request is queued, and transmission is triggered straight away.
      AsyncDataUploader.getInstance().queueItem(updateSettings);

      AsyncDataUploader.transmitQueuedItems();
   }

   @Override
   public HandlerFragment getFragment() {
      // The fragment is created on first use and reused until resetFragment clears it.
      if(fragment == null) {
         fragment = new SettingsFragment(this);
      }

      return fragment;
   }

   @Override
   public void resetFragment() {
      fragment = null;
   }

   @Override
   public Class<?> getTargetActivityClass() {
      // new activity for api 21+
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? SettingsActivity.class : super.getTargetActivityClass();
   }
}
