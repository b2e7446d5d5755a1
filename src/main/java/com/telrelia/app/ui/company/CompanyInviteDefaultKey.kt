/*
 * A shared singleton key function that returns null for every item it receives.
 */
package com.telrelia.app.ui.company

// Default item key: no explicit key, so list items are keyed by position.
private object CompanyInviteDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
