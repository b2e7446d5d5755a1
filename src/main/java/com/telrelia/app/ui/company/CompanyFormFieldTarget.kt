/*
 * Names three company form fields: name, type and address. The enum is internal to this module.
 */
package com.telrelia.app.ui.company

internal enum class CompanyFormFieldTarget {
    COMPANY_NAME,
    COMPANY_TYPE,
    ADDRESS,
}
