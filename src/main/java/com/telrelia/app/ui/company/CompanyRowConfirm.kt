/*
 * Destructive actions a company row can ask the user to confirm.
 */
package com.telrelia.app.ui.company

internal enum class CompanyRowConfirm { Delete, Unbind }
