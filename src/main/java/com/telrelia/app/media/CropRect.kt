/*
 * Immutable value that pairs two floats with a single size, compared by value.
 */
package com.telrelia.app.media

data class CropRect(val sx: Float, val sy: Float, val size: Float)
