/*
 * Declares two constant RowScope lambdas, each rendering one Text label, that button content slots
 * can share instead of rebuilding them.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared button contents used by the delete-account screen.
internal object ComposableSingletonsDeleteAccountScreen {
  /**
   * Weight 500 sits between normal (400) and bold (700).
   */
  internal val applyDeletionLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "申请注销", fontSize = 16.sp, fontWeight = FontWeight(500))
  }

  /**
   * Default weight and 15.sp keep this label lighter than the other.
   */
  internal val reconsiderLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "我再想想", fontSize = 15.sp)
  }
}
