/*
 * Names the address form fields that a save error can point at.
 */
package com.telrelia.app.ui.address

internal enum class AddressEditFieldTarget { NAME, PHONE, REGION, DETAIL }
