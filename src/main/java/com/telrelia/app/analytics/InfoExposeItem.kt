/*
 * Holds one displayed info item: its id, type and list position.
 */
package com.telrelia.app.analytics

data class InfoExposeItem(
    val infoId: Int,
    val infoType: Int,
    val position: Int
)
