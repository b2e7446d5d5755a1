package com.telrelia.app.ui.components

/**
 * 底部 Dock 的标签页。
 */
enum class DockTab { Home, Location, Mine, Messages }
