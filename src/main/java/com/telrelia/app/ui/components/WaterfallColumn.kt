/*
 * Names the two columns that a waterfall layout places items into.
 */
package com.telrelia.app.ui.components

enum class WaterfallColumn { Left, Right }
