/*
 * One shared instance for every caller, so no new lambda is allocated.
 */
package com.telrelia.app.ui.address

/** Default per-item lambda for `items`: yields null for every item. */
object ItemsDefaultKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
