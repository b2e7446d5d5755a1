/*
 * Suspending wrapper that only forwards to refreshUserLocation with the same context and view
 * model.
 */
package com.telrelia.app.ui.company

import android.content.Context

internal suspend fun requestUserLocation(context: Context, vm: CompanyListViewModel) {
    refreshUserLocation(context, vm)
}
