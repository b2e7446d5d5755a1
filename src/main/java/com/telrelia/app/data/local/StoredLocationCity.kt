package com.telrelia.app.data.local

/**
 * Small persisted cache for the last known city.
 */
data class StoredLocationCity(
  val name: String,
  val code: Long? = null,
)
