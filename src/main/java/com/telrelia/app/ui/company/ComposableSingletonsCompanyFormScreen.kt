/*
 * Holds fixed composable lambdas for the company form: a back icon, two "添加" labels, confirm and
 * cancel button labels, and hint and example texts for the address field. Each is an object
 * property, so it is built once, when the object is first used, and the same instance is reused
 * after that.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telrelia.app.ui.components.AppBackIcon
import com.telrelia.app.ui.mine.ProfileThemeGreen

internal object ComposableSingletonsCompanyFormScreen {
    val backIconLambda: @Composable () -> Unit = {
        AppBackIcon()
    }
    /**
     * addLabelLambda and addButtonLabelLambda draw identical text and styling, but they are
     * separate values, so editing one leaves the other unchanged.
     */
    val addLabelLambda: @Composable () -> Unit = {
        Text("添加", fontSize = 13.sp, color = Color(0xFF2E3440), fontWeight = FontWeight.SemiBold)
    }
    val addButtonLabelLambda: @Composable () -> Unit = {
        Text("添加", fontSize = 13.sp, color = Color(0xFF2E3440), fontWeight = FontWeight.SemiBold)
    }
    /**
     * The RowScope receiver matches Row-based content slots such as Material3 button content. The
     * confirm label takes the shared ProfileThemeGreen color, while the cancel label keeps the
     * default color.
     */
    val confirmButtonLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text("确定", color = ProfileThemeGreen)
    }
    val cancelButtonLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text("取消")
    }
    /**
     * Neither address text sets any styling, so both take their style from wherever they are
     * placed.
     */
    val addressHintLambda: @Composable () -> Unit = {
        Text("填写详细地址")
    }
    val addressExampleLambda: @Composable () -> Unit = {
        Text("例如：北京市朝阳区xx路xx号")
    }
}
