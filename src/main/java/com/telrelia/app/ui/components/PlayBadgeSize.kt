/*
 * Names the three sizes a play badge can be drawn in.
 */
package com.telrelia.app.ui.components

enum class PlayBadgeSize { Normal, List, Compact }
