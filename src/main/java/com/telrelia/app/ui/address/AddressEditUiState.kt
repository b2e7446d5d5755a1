/*
 * Immutable state of the address add/edit form: the editable fields, the map-picked coordinates
 * and the loading, saving and load-error flags.
 */
package com.telrelia.app.ui.address

/**
 * A default instance is an empty add form. Coordinates stay null until a map pick or an edited
 * address supplies them; error holds a load failure, not a save failure.
 */
data class AddressEditUiState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
    val receiverName: String = "",
    val phone: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val detailAddress: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val isDefault: Boolean = false,
)
