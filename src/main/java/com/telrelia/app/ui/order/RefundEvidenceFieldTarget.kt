/*
 * Two constants, INTERVENE_REASON and CONTENT, naming which evidence field is targeted.
 */
package com.telrelia.app.ui.order

internal enum class RefundEvidenceFieldTarget {
    INTERVENE_REASON,
    CONTENT,
}
