package com.telrelia.app.ui.mine

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.R
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MineSubPageTopBar
import java.util.Calendar

/**
 * Page-local palette. PageBg is the Scaffold container color, so everything outside the white logo
 * box and row block shows this grey.
 */
private val PageBg = Color(0xFFF5F6F8)
private val TitleColor = Color(0xFF1F2733)
private val SubColor = Color(0xFF8A9199)

/** 我的 > 关于我们（logo / 版本 / 简介 / 设置行 / 版权） */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onOpenProtocol: (Int) -> Unit,
) {
    // Used by the website row to start the intent and as that row's remember key, so the click
    // lambda is rebuilt if the context changes.
    val context = LocalContext.current
    val version = remember { "版本 1.0.0" }
    // Read once when the screen enters composition; recompositions reuse this value and do not
    // re-query the calendar.
    val year = remember { Calendar.getInstance().get(Calendar.YEAR) }
    // The full address goes into the intent, while the row displays it with the scheme removed.
    val websiteUrl = "https://www.recycle-platform.example"

    // The content padding from the Scaffold is applied before verticalScroll, so the scrollable
    // area starts below the top bar instead of under it.
    Scaffold(
        topBar = { MineSubPageTopBar(title = "关于我们", onBack = onBack) },
        containerColor = PageBg,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            // Logo（白色圆角方块 + 图标）
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // A 64dp image inside the 72dp clipped box leaves a 4dp white margin on each side,
                // and Fit keeps the icon's aspect ratio within that square.
                Image(
                    painter = painterResource(id = R.mipmap.ic_launcher_foreground),
                    contentDescription = "知回收",
                    modifier = Modifier.size(64.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(
                text = "知回收",
                color = TitleColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            Text(text = version, color = SubColor, fontSize = 13.sp)

            Spacer(Modifier.height(20.dp))
            Text(
                text = "废旧资源对接平台，连接供需双方，让闲置资源高效流转。",
                color = SubColor,
                fontSize = 14.sp,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 40.dp),
            )

            Spacer(Modifier.height(36.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White),
                horizontalAlignment = Alignment.Start,
            ) {
                SettingsRow(
                    title = "官方网站",
                    subtitle = websiteUrl.removePrefix("https://").removePrefix("http://"),
                    showArrow = true,
                    onClick = remember(context) {
                        {
                            // runCatching turns an exception from startActivity, such as no app
                            // being able to handle the view intent, into a failure result, so the
                            // tap shows a toast instead of crashing.
                            val opened = runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl)))
                            }.isSuccess
                            if (!opened) AppToast.show("无法打开网站")
                        }
                    },
                )
                SettingsDivider()
                // Code 1 is sent for this row and 2 for the next; what each code opens depends on
                // onOpenProtocol. Keying remember on the callback keeps the same lambda until the
                // callback changes.
                SettingsRow(
                    title = "用户协议",
                    showArrow = true,
                    onClick = remember(onOpenProtocol) { { onOpenProtocol(ProtocolIds.USER_AGREEMENT) } },
                )
                SettingsDivider()
                SettingsRow(
                    title = "隐私政策",
                    showArrow = true,
                    onClick = remember(onOpenProtocol) { { onOpenProtocol(ProtocolIds.PRIVACY) } },
                )
            }

            Spacer(Modifier.height(48.dp))
            // The footer uses the remembered year. The newlines split it into three centered lines
            // spaced by the 18sp lineHeight.
            Text(
                text = "Copyright © $year 知回收\nAll Rights Reserved\n闽ICP备2026029973号-3A",
                color = Color(0xFFB0B5BD),
                fontSize = 12.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
            )
        }
    }
}
