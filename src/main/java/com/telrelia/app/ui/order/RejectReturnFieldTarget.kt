/*
 * Four constants naming the targeted reject-return field, from REASON to EVIDENCE.
 */
package com.telrelia.app.ui.order

internal enum class RejectReturnFieldTarget { REASON, OTHER_REASON, CONTENT, EVIDENCE }
