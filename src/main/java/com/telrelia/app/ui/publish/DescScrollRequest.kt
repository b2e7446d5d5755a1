/*
 * Packages the description field's keyboard scroll handling as a no-argument callback. It captures
 * the scroll host, the bring-into-view requester and the field coordinates, and hands them to
 * requestScrollDesc on each call.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import com.telrelia.app.ui.components.FormImeScrollHost

internal fun descScrollRequest(
    imeHost: FormImeScrollHost,
    descBringIntoView: BringIntoViewRequester,
    descFieldCoords: MutableState<LayoutCoordinates?>,
): () -> Unit = { imeHost.requestScrollDesc(descBringIntoView, descFieldCoords) }
