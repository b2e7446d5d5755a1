/*
 * Key names shared by setPickedAddress and consumePickedAddress, so the writer and the reader use
 * the same SavedStateHandle entries.
 */
package com.telrelia.app.ui.address

object AddressPickResultKeys {
    const val SNAPSHOT = "address_pick_snapshot"
    const val ADDRESS_ID = "address_pick_id"
    const val LAT = "address_pick_lat"
    const val LNG = "address_pick_lng"
    const val READY = "address_pick_ready"
}
