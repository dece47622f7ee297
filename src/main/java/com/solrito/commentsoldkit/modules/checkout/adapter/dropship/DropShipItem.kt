package com.solrito.commentsoldkit.modules.checkout.adapter.dropship

import androidx.annotation.StringRes
import androidx.navigation.NavDirections
import com.solrito.commentsoldkit.entities.CSShipment

/** A row of the drop-ship checkout list; [title] tells rows apart when the list is diffed. */
internal sealed class DropShipItem {
    abstract val title: String

    /** Contact, address, payment or notes: its [info] (or a tap-to-add prompt) opens [location]. */
    data class Option(
        val info: String? = null,
        val location: NavDirections? = null,
        @StringRes val optionTitle: Int
    ) : DropShipItem() {
        /**
         * The "option-" prefix keeps option keys apart from shipment keys. Two options with the
         * same title resource diff as the same row.
         */
        override val title: String
            get() = "option-$optionTitle"
    }

    /** Shipment [shipmentPlace] of [shipmentSize], titled by the [shipmentTitle] format. */
    data class Shipment(
        val shipment: CSShipment,
        @StringRes val shipmentTitle: Int,
        val shipmentPlace: Int,
        val shipmentSize: Int
    ) : DropShipItem() {
        /**
         * Keyed by shipment id, so a shipment keeps its row when its contents change.
         */
        override val title: String
            get() = "shipment-${shipment.shipmentID}"
    }

    data class GiftWithPurchase(
        val gwpTitle: String?,
        val gwpImage: String?
    ) : DropShipItem() {
        /**
         * The key is fixed, so diffing treats any two gift rows as the same row.
         */
        override val title: String
            get() = "gift-with-purchase"
    }
}
