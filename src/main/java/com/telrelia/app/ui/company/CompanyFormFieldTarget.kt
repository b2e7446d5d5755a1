/*
 * Names three company form fields: name, type and address. The enum is private to this file.
 */
package com.telrelia.app.ui.company

private enum class CompanyFormFieldTarget {
    COMPANY_NAME,
    COMPANY_TYPE,
    ADDRESS,
}
