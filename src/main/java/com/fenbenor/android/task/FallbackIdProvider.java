package com.fenbenor.android.task;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The id used when no advertising id may be used: one random id per install, kept. */
public class FallbackIdProvider {
   private static final String PREFERENCES = "rx_beacon";
   private static final String VENDOR_ID = "vendor_id";

   /**
    * Synchronized on the class so two first calls can't each create and store a different id.
    * apply() updates the in-memory preferences at once, so a later call reads this id even before
    * it is written to disk.
    */
   public static synchronized String getVendorId(Context context) {
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      // Null only until the first call on this install has stored an id. The id is lost when the
      // app's data is cleared.
      String vendorId = preferences.getString(VENDOR_ID, null);
      if(vendorId == null) {
         vendorId = UUID.randomUUID().toString();
         preferences.edit().putString(VENDOR_ID, vendorId).apply();
      }
      return vendorId;
   }
}
