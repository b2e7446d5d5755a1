/*
 * Pairs a section title with its list of item strings.
 */
package com.telrelia.app.ui.order

data class RefundRuleSection(val title: String, val items: List<String>)
