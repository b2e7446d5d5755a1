/*
 * Its return type is Nothing?, so it fits any slot that wants a nullable result.
 */
package com.telrelia.app.ui.company

/** Default content type for company rows: every row maps to null. */
object CompanyItemDefaultKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
