/*
 * Starts the device beacon and builds the GET requests it sends to the collector. The constructor
 * stores itself in the static instance, so other code can reach the last beacon built, and start()
 * hands it to AdIdTask. sendClientInfo and sendDeviceInfo both go through send, which joins
 * collectorUrl, the path and a query into one URL and hands it to a ResponseCodeChecker task.
 */
package com.fenbenor.android_sdk;

import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.fenbenor.android.task.AdIdTask;
import com.fenbenor.android.task.ResponseCodeChecker;

/**
 * The device beacon: start() runs AdIdTask, which sends /startup with the cookie and then runs
 * SafetyNetTask and DeviceInfoTask, which sends the device info. Each send is a GET to the
 * collector.
 */
public class RxBeacon {
   public static RxBeacon instance;
   public static String rCookie;
   public static String idSource;
   public static String jwsResult;
   public static String systemName = "android";
   public static boolean deviceInfoCollected;

   public final boolean debug;
   public final Context context;
   public final String shop;
   public final String collectorUrl;
   public String deviceInfo = "";
   public String cartId = "";
   public LocationManager locationManager;

   public RxBeacon(Context context, String shop, String collectorUrl, boolean debug) {
      // Only the application context is kept, so the beacon holds no Activity alive.
      this.context = context.getApplicationContext();
      this.shop = shop;
      this.collectorUrl = collectorUrl;
      this.debug = debug;
      instance = this;
   }

   public void start() {
      new AdIdTask(this).execute();
   }

   public void sendClientInfo(String path) {
      send(path, "fenbenor_cookie=" + Uri.encode(rCookie) + "&source=" + idSource + "&shop=" + Uri.encode(shop));
   }

   public void sendDeviceInfo() {
      // deviceInfo is used as the query exactly as it stands, so it must already be an encoded
      // query string.
      send("/device_info", deviceInfo);
   }

   private void send(String path, String query) {
      if(debug) {
         Log.d("RX_DEBUG", "send " + path + "?" + query);
      }
      new ResponseCodeChecker(true).new ResponseCodeTask().execute(collectorUrl + path + "?" + query);
   }
}
