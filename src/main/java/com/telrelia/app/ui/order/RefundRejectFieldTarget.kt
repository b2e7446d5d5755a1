/*
 * Two constants telling whether CONTENT or EVIDENCE is the targeted field.
 */
package com.telrelia.app.ui.order

internal enum class RefundRejectFieldTarget { CONTENT, EVIDENCE }
