/*
 * Tabs of the company profile screen: media and info.
 */
package com.telrelia.app.ui.company

internal enum class CompanyProfileTab { Media, Info }
