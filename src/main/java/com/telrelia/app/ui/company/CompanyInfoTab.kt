/*
 * Three tab choices for company info: all, supply and purchase.
 */
package com.telrelia.app.ui.company

enum class CompanyInfoTab { All, Supply, Purchase }
