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
         RxBeacon instance = RxBeacon.instance;
         AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.beacon.context);
         if(adInfo.isLimitAdTrackingEnabled()) {
            RxBeacon.rCookie = FallbackIdProvider.getVendorId(this.beacon.context);
            RxBeacon.idSource = "android_idfv";
         } else {
            RxBeacon.rCookie = adInfo.getId();
            RxBeacon.idSource = "android_idfa";
         }
      } catch (Exception e) {
         RxBeacon target = this.beacon;
         String message = e.toString();
         if(target.debug) {
            Log.d("RX_DEBUG", message);
         }

         RxBeacon.rCookie = FallbackIdProvider.getVendorId(this.beacon.context);
         RxBeacon.idSource = "android_idfv";
      }

      return null;
   }

   @Override
   public void onPostExecute(Void result) {
      RxBeacon target = this.beacon;
      String message = "Sending /startup client info after getting rCookie " + RxBeacon.rCookie;
      if(target.debug) {
         Log.d("RX_DEBUG", message);
      }

      this.beacon.sendClientInfo("/startup");
      RxBeacon instance = RxBeacon.instance;

      if(this.beacon.debug) {
         Log.d("RX_DEBUG", "call systemname in new thread");
      }

      RxBeacon owner = this.beacon;
      StringBuilder nonceBuilder = new StringBuilder();
      nonceBuilder.append(RxBeacon.rCookie);
      nonceBuilder.append(".");
      nonceBuilder.append((new Date()).getTime());
      byte[] nonce = nonceBuilder.toString().getBytes();
      String apiKey = new String(Base64.decode((new StringBuilder("BVaODXQH0ARbyJtTUAPbxGDW5n6zfREMpU3HPm6MX31J3ZHJ5mCB")).reverse().toString(), 0));
      (new SafetyNetTask(owner, nonce, apiKey)).execute(new Void[0]);
   }
}
