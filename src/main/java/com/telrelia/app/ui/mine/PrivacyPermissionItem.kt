/*
 * One permission row with an on or off state; the generated equals compares runtimePermissions by
 * array reference, not by contents.
 */
package com.telrelia.app.ui.mine

data class PrivacyPermissionItem(
    val id: String,
    val title: String,
    val description: String,
    val enabled: Boolean,
    val runtimePermissions: Array<String>,
    val permissionGroup: String? = null
)
