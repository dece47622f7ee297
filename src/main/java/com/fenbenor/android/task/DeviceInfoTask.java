package com.fenbenor.android.task;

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
      StringBuilder builder;
      if(this.beacon.debug) {
         Log.d("RX_DEBUG", "doInBackground collect device info");
      }

      RxBeacon beacon = this.beacon;
      StringBuilder paramBuilder;
      if(RxBeacon.deviceInfoCollected) {
         if(beacon.debug) {
            Log.d("RX_INFO", "collectDeviceInfo already called");
         }

         return null;
      } else {
         beacon.deviceInfo = new String();

         try {
            PackageManager packageManager = beacon.context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(beacon.context.getPackageName(), 0);
            builder = new StringBuilder();
            builder.append(beacon.deviceInfo);
            builder.append("app_version=");
            builder.append(packageInfo.versionName);
            builder.append("&");
            beacon.deviceInfo = builder.toString();
            builder = new StringBuilder();
            builder.append(beacon.deviceInfo);
            builder.append("model=");
            builder.append(URLEncoder.encode(Build.MODEL, "utf-8"));
            builder.append("&");
            beacon.deviceInfo = builder.toString();
         } catch (PackageManager.NameNotFoundException e) {
            ;
         } catch (UnsupportedEncodingException e) {
            ;
         }

         paramBuilder = new StringBuilder();
         paramBuilder.append(beacon.deviceInfo);
         paramBuilder.append("beacon_version=1.5.1&");
         beacon.deviceInfo = paramBuilder.toString();
         paramBuilder = new StringBuilder();
         paramBuilder.append(beacon.deviceInfo);
         paramBuilder.append("fenbenor_cookie=");
         paramBuilder.append(RxBeacon.rCookie);
         paramBuilder.append("&");
         beacon.deviceInfo = paramBuilder.toString();
         paramBuilder = new StringBuilder();
         paramBuilder.append(beacon.deviceInfo);
         paramBuilder.append("name=");
         paramBuilder.append(Build.PRODUCT);
         paramBuilder.append("&");
         beacon.deviceInfo = paramBuilder.toString();
         paramBuilder = new StringBuilder();
         paramBuilder.append(beacon.deviceInfo);
         paramBuilder.append("system_version=");
         paramBuilder.append(Build.VERSION.SDK_INT);
         paramBuilder.append("&");
         beacon.deviceInfo = paramBuilder.toString();
         paramBuilder = new StringBuilder();
         paramBuilder.append(beacon.deviceInfo);
         paramBuilder.append("system_name=");
         paramBuilder.append(RxBeacon.systemName);
         paramBuilder.append("&");
         beacon.deviceInfo = paramBuilder.toString();
         paramBuilder = new StringBuilder();
         paramBuilder.append(beacon.deviceInfo);
         paramBuilder.append("shop=");
         paramBuilder.append(beacon.shop);
         paramBuilder.append("&");
         beacon.deviceInfo = paramBuilder.toString();
         paramBuilder = new StringBuilder();
         paramBuilder.append(beacon.deviceInfo);
         paramBuilder.append("lang=");
         paramBuilder.append(beacon.context.getResources().getConfiguration().locale);
         paramBuilder.append("&");
         beacon.deviceInfo = paramBuilder.toString();
         paramBuilder = new StringBuilder();
         paramBuilder.append(beacon.deviceInfo);
         paramBuilder.append("cart_id=");
         paramBuilder.append(beacon.cartId);
         paramBuilder.append("&");
         beacon.deviceInfo = paramBuilder.toString();
         paramBuilder = new StringBuilder();
         paramBuilder.append(beacon.deviceInfo);
         paramBuilder.append("source=");
         paramBuilder.append(RxBeacon.idSource);
         paramBuilder.append("&");
         beacon.deviceInfo = paramBuilder.toString();

         TelephonyManager telephonyManager;
         try {
            telephonyManager = (TelephonyManager)beacon.context.getSystemService("phone");
            builder = new StringBuilder();
            builder.append(beacon.deviceInfo);
            builder.append("carrierName=");
            builder.append(telephonyManager.getNetworkOperatorName());
            builder.append("&");
            beacon.deviceInfo = builder.toString();
            builder = new StringBuilder();
            builder.append(beacon.deviceInfo);
            builder.append("isoCountryCode=");
            builder.append(telephonyManager.getNetworkCountryIso());
            builder.append("&");
            beacon.deviceInfo = builder.toString();
            paramBuilder = new StringBuilder();
            paramBuilder.append(beacon.deviceInfo);
            paramBuilder.append("mobileNetworkCode=");
            paramBuilder.append(telephonyManager.getSimOperator());
            paramBuilder.append("&");
            beacon.deviceInfo = paramBuilder.toString();
         } catch (Exception e) {
            if(beacon.debug) {
               Log.d("RX_DEBUG", "No premissions to access telephony manager");
            }
         }

         if(beacon.locationManager == null) {
            try {
               beacon.locationManager = (LocationManager)beacon.context.getSystemService("location");
               Criteria criteria = new Criteria();
               criteria.setAccuracy(0);
               criteria.setAltitudeRequired(false);
               criteria.setBearingRequired(false);
               criteria.setCostAllowed(true);
               criteria.setPowerRequirement(1);
               String bestProvider = beacon.locationManager.getBestProvider(criteria, true);
               Location lastKnownLocation = beacon.locationManager.getLastKnownLocation(bestProvider);
               if(lastKnownLocation != null) {
                  Double latitude = Double.valueOf(lastKnownLocation.getLatitude());
                  Double longitude = Double.valueOf(lastKnownLocation.getLongitude());
                  if(latitude != null && longitude != null) {
                     builder = new StringBuilder();
                     builder.append(beacon.deviceInfo);
                     builder.append("latitude=");
                     builder.append(latitude.toString());
                     builder.append("&");
                     beacon.deviceInfo = builder.toString();
                     builder = new StringBuilder();
                     builder.append(beacon.deviceInfo);
                     builder.append("longitude=");
                     builder.append(longitude.toString());
                     builder.append("&");
                     beacon.deviceInfo = builder.toString();
                     if(beacon.debug) {
                        Log.d("RX_DEBUG", "Updating location");
                     }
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
