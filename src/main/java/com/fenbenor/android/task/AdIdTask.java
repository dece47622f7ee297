/*
 * Resolves a device identifier on a background thread, then starts a chain of follow-up tasks on
 * the UI thread. doInBackground writes the identifier and its source label into the static
 * RxBeacon.rCookie and RxBeacon.idSource, and onPostExecute reads them. So the "/startup" client
 * info and the SafetyNetTask nonce are both built after the identifier lookup has finished.
 */
package com.fenbenor.android.task;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.fenbenor.android_sdk.RxBeacon;

import java.util.Date;

public class AdIdTask extends AsyncTask<Void, Void, Void> {
   public final RxBeacon beacon;

   public AdIdTask(RxBeacon beacon) {
      this.beacon = beacon;
   }

   @Override
   public Void doInBackground(Void... params) {
      if(this.beacon.debug) {
         Log.d("RX_DEBUG", "doInBackground");
      }

      try {
         // getAdvertisingIdInfo blocks, so it runs here in doInBackground rather than on the main
         // thread.
         AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.beacon.context);
         if(adInfo.isLimitAdTrackingEnabled()) {
            RxBeacon.rCookie = FallbackIdProvider.getVendorId(this.beacon.context);
            RxBeacon.idSource = "android_idfv";
         } else {
            RxBeacon.rCookie = adInfo.getId();
            RxBeacon.idSource = "android_idfa";
         }
      } catch (Exception e) {
         if(this.beacon.debug) {
            Log.d("RX_DEBUG", e.toString());
         }

         RxBeacon.rCookie = FallbackIdProvider.getVendorId(this.beacon.context);
         RxBeacon.idSource = "android_idfv";
      }

      return null;
   }

   @Override
   public void onPostExecute(Void result) {
      if(this.beacon.debug) {
         Log.d("RX_DEBUG", "Sending /startup client info after getting rCookie " + RxBeacon.rCookie);
      }

      this.beacon.sendClientInfo("/startup");

      if(this.beacon.debug) {
         Log.d("RX_DEBUG", "call systemname in new thread");
      }

      // The nonce is the cookie plus the current time in milliseconds, e.g. "abc.123".
      // SafetyNetTask later compares it with the nonce echoed back in the attestation.
      byte[] nonce = (RxBeacon.rCookie + "." + new Date().getTime()).getBytes();
      // The key is stored reversed, so it is reversed again and then Base64-decoded with default
      // flags (0).
      String apiKey = new String(Base64.decode((new StringBuilder("BVyZHMIL9XLwqXpVEYOqrOLQ3c2psFPEnC4ETv6GM44S8KIA4xHG")).reverse().toString(), 0));
      new SafetyNetTask(this.beacon, nonce, apiKey).execute();
   }
}
