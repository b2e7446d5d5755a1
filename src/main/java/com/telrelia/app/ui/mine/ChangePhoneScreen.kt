/*
 * Change or bind the account's phone number in two SMS steps, driven by ChangePhoneViewModel. In
 * the first step the user proves the bound number with a code; in the second the new number gets
 * its own code and is bound. With directBind (an account without a phone) the screen opens
 * straight on the second step and is titled as binding. Back from the second step returns to the
 * first when there is a bound number, otherwise it leaves through onBack; a successful bind calls
 * onSaved.
 */
package com.telrelia.app.ui.mine

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telrelia.app.ui.components.MineSubPageTopBar

/**
 * Shared accent for the loading spinner, the text cursor, the enabled send-code label and the
 * submit button background.
 */
private val PhoneGreen = Color(0xFF11B658)

/**
 * The view-model key embeds directBind, so "change_phone_true" and "change_phone_false" are
 * separate instances in the same store, and the factory hands the same flag to the constructor; a
 * caller may also pass its own model, which bypasses both.
 */
@Composable
fun ChangePhoneScreen(
    onBack: () -> Unit,
    onSaved: () -> Unit,
    directBind: Boolean = false,
    model: ChangePhoneViewModel = viewModel(
        key = "change_phone_$directBind",
        factory = viewModelFactory { initializer { ChangePhoneViewModel(directBind = directBind) } },
    ),
) {
    // Every emission of the model's state recomposes the screen; all step, input, countdown and
    // busy flags below come from this one snapshot.
    val state by model.state.collectAsState()
    // Back from the new-number step goes to the old-number step when the model allows it.
    val goBack = { if (!model.backFromNewPhone()) onBack() }
    // System back and the top bar's arrow share goBack, so both try backFromNewPhone first and
    // fall through to onBack only when it returns false.
    BackHandler(onBack = goBack)

    Scaffold(
        topBar = {
            MineSubPageTopBar(
                title = if (directBind) "绑定手机号" else "更换手机号",
                onBack = goBack,
            )
        },
        containerColor = Color(0xFFF5F6F8),
    ) { padding ->
        if (state.loading) {
            // While the model reports loading, only a centered spinner is drawn and the form is
            // skipped entirely.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PhoneGreen)
            }
            return@Scaffold
        }
        // Countdown wins over sending: with countdown 42 the label is "42s后重发" even if a send is
        // still in flight. One label serves both steps because only one step is drawn at a time.
        val sendLabel = when {
            state.countdown > 0 -> "${state.countdown}s后重发"
            state.sending -> "发送中…"
            else -> "获取验证码"
        }
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Exactly one branch is drawn per state.step; the step itself is switched inside the
            // model, not here.
            when (state.step) {
                ChangePhoneStep.VerifyOld -> {
                    PhoneStepHint("第一步：验证当前绑定的手机号")
                    Column(Modifier.fillMaxWidth().background(Color.White)) {
                        PhoneFieldRow(label = "当前手机号") {
                            // A bound "13812345678" shows as "138****5678"; numbers shorter than 7
                            // characters pass through unchanged, and an empty one becomes "未绑定".
                            Text(
                                text = maskBoundPhone(state.boundPhone).ifBlank { "未绑定" },
                                fontSize = 15.sp,
                                color = Color(0xFF1F2733),
                            )
                        }
                        HorizontalDivider(color = Color(0xFFEEF1F5))
                        PhoneFieldRow(label = "验证码") {
                            // Modifier.weight(1f) lets the input take all width left after the
                            // 88dp label, which pushes the send-code label to the row's right end.
                            PhoneInput(state.oldCode, "请输入验证码", KeyboardType.Number, model::setOldCode, Modifier.weight(1f))
                            // Taps are accepted only when no countdown is running and no send is
                            // in progress.
                            SendCodeButton(sendLabel, state.countdown == 0 && !state.sending, model::sendOldPhoneCode)
                        }
                    }
                    // The button is disabled only while submitting; empty or partial codes still
                    // reach verifyOldPhone.
                    PhoneSubmitButton("下一步", !state.submitting, model::verifyOldPhone)
                }
                ChangePhoneStep.BindNew -> {
                    // Without directBind this hint numbers the step as the second of two; with it
                    // there is no first step to refer to.
                    PhoneStepHint(if (directBind) "绑定手机号后可使用手机号登录" else "第二步：绑定新手机号")
                    Column(Modifier.fillMaxWidth().background(Color.White)) {
                        PhoneFieldRow(label = "新手机号") {
                            // KeyboardType.Phone only chooses the keypad, so any text typed still
                            // flows unchanged into setNewPhone.
                            PhoneInput(state.newPhone, "请输入新手机号", KeyboardType.Phone, model::setNewPhone, Modifier.weight(1f))
                        }
                        HorizontalDivider(color = Color(0xFFEEF1F5))
                        PhoneFieldRow(label = "验证码") {
                            PhoneInput(state.newCode, "请输入验证码", KeyboardType.Number, model::setNewCode, Modifier.weight(1f))
                            // Uses the same countdown and sending flags as the first step, so a
                            // countdown that is still running carries over into this step.
                            SendCodeButton(sendLabel, state.countdown == 0 && !state.sending, model::sendNewPhoneCode)
                        }
                    }
                    // onSaved is handed to the model, which decides whether and when it runs after
                    // binding.
                    PhoneSubmitButton("确定", !state.submitting) { model.bindNewPhone(onSaved) }
                }
            }
        }
    }
}

/** 138****5678 形式；不足 7 位原样返回 */
private fun maskBoundPhone(phone: String): String =
    if (phone.length < 7) phone else phone.take(3) + "****" + phone.takeLast(4)

/**
 * Gray caption placed above each step's white field group.
 */
@Composable
private fun PhoneStepHint(text: String) {
    Text(
        text = text,
        fontSize = 13.sp,
        color = Color(0xFF8A9199),
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
    )
}

@Composable
private fun PhoneFieldRow(label: String, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 88dp label width lines up the inputs of every row on one vertical edge.
        Text(text = label, fontSize = 15.sp, color = Color(0xFF1F2733), modifier = Modifier.width(88.dp))
        // content runs in RowScope so callers can give their input a weight and share the row with
        // a trailing label.
        content()
    }
}

@Composable
private fun PhoneInput(
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Fully controlled: the field shows value and reports edits only through onValueChange, so
    // typing has no visible effect unless the caller writes the new text back into state.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        textStyle = TextStyle(fontSize = 15.sp, color = Color(0xFF1F2733)),
        cursorBrush = SolidColor(PhoneGreen),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        decorationBox = { inner ->
            Box {
                // The Box stacks the placeholder under the real text; it is drawn only while value
                // is empty.
                if (value.isEmpty()) Text(placeholder, fontSize = 15.sp, color = Color(0xFFB0B5BD))
                inner()
            }
        },
    )
}

@Composable
private fun SendCodeButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // A plain clickable Text rather than a Button; when disabled, clickable ignores taps and the
    // gray color is the only cue.
    Text(
        text = label,
        fontSize = 14.sp,
        color = if (enabled) PhoneGreen else Color(0xFFB0B5BD),
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick).padding(start = 8.dp),
    )
}

@Composable
private fun PhoneSubmitButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The spacer goes into the caller's Column before the button, so every submit button sits 28dp
    // below the field group.
    Spacer(Modifier.height(28.dp))
    // A 999dp corner radius exceeds half of the 46dp height, so the shape is clamped into a full
    // pill.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(46.dp),
        shape = RoundedCornerShape(999.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PhoneGreen),
    ) {
        Text(text = text, fontSize = 16.sp)
    }
}
