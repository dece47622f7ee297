/*
 * Runs a SafetyNet attestation with the given nonce and key, classifies the device from the signed
 * result, and then launches DeviceInfoTask. doInBackground waits up to 10 seconds and stores the
 * JWS in the static RxBeacon.jwsResult, and it only logs failures. onPostExecute decodes the
 * payload and sets RxBeacon.systemName only when the echoed nonce matches the one sent.
 * DeviceInfoTask starts whatever the outcome, so it reports the system name current at that point.
 */
package com.fenbenor.android.task;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Tasks;
import com.fenbenor.android_sdk.RxBeacon;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SafetyNetTask extends AsyncTask<Void, Void, Void> {
   public final byte[] nonce;
   public final String apiKey;
   public final RxBeacon beacon;

   public SafetyNetTask(RxBeacon beacon, byte[] nonce, String apiKey) {
      this.beacon = beacon;
      this.nonce = nonce;
      this.apiKey = apiKey;
   }

   @Override
   public Void doInBackground(Void... params) {
      if(this.beacon.debug) {
         Log.d("RX_DEBUG", "doInBackground");
      }

      try {
         SafetyNetClient client = SafetyNet.getClient(this.beacon.context);
         if(this.beacon.debug) {
            Log.d("RX_DEBUG", "trying safetynet, timeout 10 seconds");
         }

         // Tasks.await throws TimeoutException after 10 s and wraps API failures in an
         // ExecutionException, which is why the handler looks at getCause for an ApiException.
         RxBeacon.jwsResult = Tasks.await(client.attest(this.nonce, this.apiKey), 10L, TimeUnit.SECONDS).getJwsResult();
      } catch (Throwable e) {
         if(e.getCause() instanceof ApiException) {
            ApiException cause = (ApiException)e.getCause();
            if(this.beacon.debug) {
               Log.d("RX_DEBUG", "Error: " + cause.getStatusCode() + ": " + cause.getMessage());
            }
         } else {
            if(this.beacon.debug) {
               Log.d("RX_DEBUG", e.toString());
            }
         }
      }

      return null;
   }

   @Override
   public void onPostExecute(Void result) {
      // jwsResult is static and is not cleared when attestation fails, so a value from an earlier
      // run may remain. Its nonce would then differ from this one, and systemName would not
      // change.
      if(RxBeacon.jwsResult != null) {
         if(this.beacon.debug) {
            Log.d("RX_DEBUG", "JWS: " + RxBeacon.jwsResult);
         }

         // header.payload.signature
         String[] parts = RxBeacon.jwsResult.split("[.]");
         if(parts.length == 3) {
            String payload = new String(Base64.decode(parts[1], Base64.NO_WRAP));
            if(this.beacon.debug) {
               Log.d("RX_DEBUG", "safetynet data = " + payload);
            }

            try {
               JSONObject json = new JSONObject(payload);
               boolean ctsProfileMatch = json.getBoolean("ctsProfileMatch");
               boolean basicIntegrity = json.getBoolean("basicIntegrity");
               String encodedNonce = json.getString("nonce");
               // Both nonces are compared as strings, e.g. "abc.123" sent and "abc.123" echoed,
               // which counts as a match.
               if(new String(Base64.decode(encodedNonce, Base64.NO_WRAP)).equals(new String(this.nonce))) {
                  if(this.beacon.debug) {
                     Log.d("RX_DEBUG", "nonces match");
                  }

                  // ctsProfileMatch takes precedence. For example, cts=false with basic=true gives
                  // "android_unlocked", and false with false gives "android_emulator".
                  RxBeacon.systemName = ctsProfileMatch ? "android_device" : basicIntegrity ? "android_unlocked" : "android_emulator";
               }
            } catch (JSONException e) {
               // malformed payload: the system name stays unchanged
            }
         }
      }

      if(this.beacon.debug) {
         Log.d("RX_DEBUG", "Sending device info after getting system name " + RxBeacon.systemName);
      }

      // Runs on every path, including a null JWS, a wrong segment count or a nonce mismatch.
      new DeviceInfoTask(this.beacon).execute();
   }
}
