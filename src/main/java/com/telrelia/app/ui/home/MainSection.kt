/*
 * Home and Category count as home tabs; Quote and Company count as standalone panels.
 */
package com.telrelia.app.ui.home

enum class MainSection {
    Home,
    Company,
    Quote,
    Category,
}
