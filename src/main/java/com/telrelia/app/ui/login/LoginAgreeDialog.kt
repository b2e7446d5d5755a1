/*
 * Shows a modal consent dialog on the login screen with a title, a paragraph of protocol links and
 * two equal-width buttons. LoginAgreeDialog lays out the card and sends dismissal, refusal and
 * acceptance back to the caller. AgreeDialogBodyText builds the linked paragraph. Tapping a link
 * passes that protocol's id to onOpenProtocol. Nothing here hides the dialog, so the caller
 * decides when it stops being composed.
 */
package com.telrelia.app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val LoginGreen = Color(0xFF11B658)
private val AgreeDialogGrayBtn = Color(0xFFF2F3F5)
private val AgreeDialogTitle = Color(0xFF1D232F)
private val AgreeDialogBody = Color(0xFF666666)

/**
 * A back press or outside tap calls onDisagree, so dismissing the dialog counts the same as
 * refusing.
 */
@Composable
fun LoginAgreeDialog(
    protocols: List<LoginProtocolItem>,
    onDisagree: () -> Unit,
    onAgree: () -> Unit,
    onOpenProtocol: (Int) -> Unit,
) {
    Dialog(
        onDismissRequest = onDisagree,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 40.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .padding(horizontal = 20.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "服务协议及隐私保护",
                color = AgreeDialogTitle,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(14.dp))
            AgreeDialogBodyText(protocols = protocols, onOpenProtocol = onOpenProtocol)
            Spacer(Modifier.height(22.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons use weight 1f, so they split the space left after the 12dp gap
                // equally. A 21dp radius is half of the 42dp height, which makes the ends fully
                // round.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(AgreeDialogGrayBtn)
                        .clickable(onClick = onDisagree),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "不同意", color = AgreeDialogTitle, fontSize = 15.sp)
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(21.dp))
                        .background(LoginGreen)
                        .clickable(onClick = onAgree),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "同意", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
private fun AgreeDialogBodyText(protocols: List<LoginProtocolItem>, onOpenProtocol: (Int) -> Unit) {
    val linkStyles = TextLinkStyles(style = SpanStyle(color = LoginGreen))
    val annotated = buildAnnotatedString {
        append("为保障你的合法权益，请阅读并同意以下协议")
        // With an empty list a fixed protocol name is appended as plain text, so nothing in the
        // paragraph can call onOpenProtocol.
        if (protocols.isEmpty()) {
            append("《知回收用户协议》")
        } else {
            // Each title is preceded by a space, so titles are separated from the lead-in and from
            // each other.
            protocols.forEach { item ->
                append(" ")
                // The listener is rebuilt only when the callback or the item changes, and it
                // always reports that item's id.
                val link = remember(onOpenProtocol, item) {
                    LinkInteractionListener { onOpenProtocol(item.id) }
                }
                // The tag is built from the id; for example, id 3 gives "agree_dialog_protocol_3".
                // Two items with the same id therefore share a tag.
                withLink(LinkAnnotation.Clickable("agree_dialog_protocol_${item.id}", linkStyles, link)) {
                    append(item.title)
                }
            }
        }
    }
    BasicText(
        text = annotated,
        style = TextStyle(
            color = AgreeDialogBody,
            fontSize = 14.sp,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center,
        ),
    )
}
