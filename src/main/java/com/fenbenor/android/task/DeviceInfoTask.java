/*
 * Builds a query-string style deviceInfo text on the beacon and sends it, with a static
 * deviceInfoCollected flag that stops later runs. Each field is appended as key=value followed by
 * "&". It reads the rCookie, idSource and systemName values that AdIdTask and SafetyNetTask stored
 * earlier, so the output reflects whatever those tasks left there. Package, telephony and location
 * fields appear only when their lookups succeed.
 */
package com.fenbenor.android.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenbenor.android_sdk.RxBeacon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceInfoTask extends AsyncTask<Void, Void, Void> {
   public final RxBeacon beacon;

   public DeviceInfoTask(RxBeacon beacon) {
      this.beacon = beacon;
   }

   @Override
   public Void doInBackground(Void... params) {
      if(this.beacon.debug) {
         Log.d("RX_DEBUG", "doInBackground collect device info");
      }

      // Once the flag is set, every later execution returns here without touching deviceInfo or
      // sending anything.
      if(RxBeacon.deviceInfoCollected) {
         if(beacon.debug) {
            Log.d("RX_INFO", "collectDeviceInfo already called");
         }

         return null;
      } else {
         // The string is reset so that the fields below are appended to an empty value rather than
         // to earlier content.
         beacon.deviceInfo = "";

         try {
            PackageManager packageManager = beacon.context.getPackageManager();
            // If this lookup throws, both app_version and model are skipped, because model is
            // appended after this call. Only the model value is URL-encoded.
            PackageInfo packageInfo = packageManager.getPackageInfo(beacon.context.getPackageName(), 0);
            beacon.deviceInfo += "app_version=" + packageInfo.versionName + "&";
            beacon.deviceInfo += "model=" + URLEncoder.encode(Build.MODEL, "utf-8") + "&";
         } catch (PackageManager.NameNotFoundException e) {
         } catch (UnsupportedEncodingException e) {
         }

         beacon.deviceInfo += "beacon_version=1.5.1&";
         beacon.deviceInfo += "fenbenor_cookie=" + RxBeacon.rCookie + "&";
         beacon.deviceInfo += "name=" + Build.PRODUCT + "&";
         beacon.deviceInfo += "system_version=" + Build.VERSION.SDK_INT + "&";
         beacon.deviceInfo += "system_name=" + RxBeacon.systemName + "&";
         beacon.deviceInfo += "shop=" + beacon.shop + "&";
         beacon.deviceInfo += "lang=" + beacon.context.getResources().getConfiguration().locale + "&";
         beacon.deviceInfo += "cart_id=" + beacon.cartId + "&";
         beacon.deviceInfo += "source=" + RxBeacon.idSource + "&";

         // A failure part way through keeps the telephony fields already appended and skips the
         // rest.
         try {
            TelephonyManager telephonyManager = (TelephonyManager)beacon.context.getSystemService(Context.TELEPHONY_SERVICE);
            beacon.deviceInfo += "carrierName=" + telephonyManager.getNetworkOperatorName() + "&";
            beacon.deviceInfo += "isoCountryCode=" + telephonyManager.getNetworkCountryIso() + "&";
            beacon.deviceInfo += "mobileNetworkCode=" + telephonyManager.getSimOperator() + "&";
         } catch (Exception e) {
            if(beacon.debug) {
               Log.d("RX_DEBUG", "No premissions to access telephony manager");
            }
         }

         // Location is queried only when the beacon has no LocationManager yet. The manager
         // assigned here stays on the beacon afterwards.
         if(beacon.locationManager == null) {
            try {
               beacon.locationManager = (LocationManager)beacon.context.getSystemService(Context.LOCATION_SERVICE);
               Criteria criteria = new Criteria();
               criteria.setAccuracy(Criteria.NO_REQUIREMENT);
               criteria.setAltitudeRequired(false);
               criteria.setBearingRequired(false);
               criteria.setCostAllowed(true);
               criteria.setPowerRequirement(Criteria.POWER_LOW);
               // With enabledOnly set to true, this can return null when no provider is enabled.
               // getLastKnownLocation(null) then throws IllegalArgumentException, which is caught
               // below.
               String bestProvider = beacon.locationManager.getBestProvider(criteria, true);
               Location lastKnownLocation = beacon.locationManager.getLastKnownLocation(bestProvider);
               // Without a cached fix, no latitude or longitude fields are added.
               if(lastKnownLocation != null) {
                  beacon.deviceInfo += "latitude=" + lastKnownLocation.getLatitude() + "&";
                  beacon.deviceInfo += "longitude=" + lastKnownLocation.getLongitude() + "&";
                  if(beacon.debug) {
                     Log.d("RX_DEBUG", "Updating location");
                  }
               }
            } catch (SecurityException e) {
               if(beacon.debug) {
                  Log.d("RX_DEBUG", "No permissions to access location manager");
               }
            } catch (IllegalArgumentException e) {
               if(beacon.debug) {
                  Log.d("RX_DEBUG", "Network provider is null");
               }
            }
         }

         beacon.sendDeviceInfo();
         // The flag is set only after sendDeviceInfo returns, so an exception thrown while sending
         // leaves it false.
         RxBeacon.deviceInfoCollected = true;
         return null;
      }
   }

   @Override
   public void onPostExecute(Void result) {
   }

   @Override
   public void onPreExecute() {
   }
}
