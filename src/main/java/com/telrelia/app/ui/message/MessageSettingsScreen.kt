/*
 * Push notification settings: a do-not-disturb switch and one switch for each kind of push (chat,
 * system notices, interactions). MessageSettingsScreen reads MessageSettingsViewModel's ui flow;
 * a flip goes to update, which shows the new value at once and rolls it back if saving fails. The
 * switches are disabled while a save runs, so edits never overlap.
 */
package com.telrelia.app.ui.message

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.ui.components.MineSubPageTopBar

/**
 * The page background colour, which shows in the gap between the rows since each row paints its
 * own white background.
 */
private val SettingsPageBg = Color(0xFFF5F6F8)
private val SettingsTitleColor = Color(0xFF1D232F)
private val SettingsSubColor = Color(0xFF888888)
private val SettingsGreen = Color(0xFF11B658)

/**
 * The screen keeps no state of its own. Each switch reports a full copy of the settings with just
 * its own field changed, through model.update, so a row only needs to know its own field.
 */
@Composable
fun MessageSettingsScreen(
    onBackClick: () -> Unit,
    model: MessageSettingsViewModel = viewModel(),
) {
    // collectAsState recomposes the screen on every emission of ui, so both the immediate new
    // value and any rollback reach the switches without extra state here.
    val ui by model.ui.collectAsState()
    val s = ui.settings
    Scaffold(
        topBar = { MineSubPageTopBar(title = "消息设置", onBack = onBackClick) },
        containerColor = SettingsPageBg,
    ) { padding ->
        if (ui.loading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = SettingsGreen)
            }
            // Returning from the Scaffold content lambda skips the switch column, so no switch can
            // be flipped before the settings have loaded.
            return@Scaffold
        }
        // The vertical scroll keeps every row reachable on short screens or with large font sizes.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            // The lambda gets the position the user asked for, e.g. on = true when turning
            // do-not-disturb on. Only dnd is copied, so the three push flags keep their values and
            // stay switchable while do-not-disturb is on.
            SettingSwitchRow("免打扰", "开启后不再推送任何消息提醒", s.dnd, !ui.saving) { on ->
                model.update { it.copy(dnd = on) }
            }
            // An empty 10dp Box serves as a gap that sets do-not-disturb apart from the three
            // switches for each kind of push.
            Box(Modifier.height(10.dp))
            SettingSwitchRow("聊天消息", "收到新的聊天消息时推送提醒", s.push_chat, !ui.saving) { on ->
                model.update { it.copy(push_chat = on) }
            }
            SettingSwitchRow("系统通知", "订单、审核等系统通知推送提醒", s.push_notice, !ui.saving) { on ->
                model.update { it.copy(push_notice = on) }
            }
            SettingSwitchRow("互动消息", "收藏、邀请等互动推送提醒", s.push_interaction, !ui.saving) { on ->
                model.update { it.copy(push_interaction = on) }
            }
        }
    }
}

/**
 * One full-width white row with the title and description on the left and the switch on the right.
 * checked comes only from the caller and onChange only reports a flip, so the switch moves only
 * when the caller's state changes.
 */
@Composable
private fun SettingSwitchRow(
    title: String,
    desc: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the switch leaves, so a long description
        // wraps instead of pushing the switch off screen.
        Column(Modifier.weight(1f)) {
            Text(title, color = SettingsTitleColor, fontSize = 16.sp)
            Text(desc, color = SettingsSubColor, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // contentDescription set to the title lets a screen reader name the switch, because the
        // visible label sits in a separate column.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            modifier = Modifier.semantics { contentDescription = title },
            colors = SwitchDefaults.colors(checkedTrackColor = SettingsGreen),
        )
    }
}
