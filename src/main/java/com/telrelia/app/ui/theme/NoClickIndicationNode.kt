package com.telrelia.app.ui.theme

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode

/** Modifier node that draws no click indication. */
private class NoClickIndicationNode : Modifier.Node(), DelegatableNode

/** 不绘制任何按压效果的点击指示；每个可点击元素各得一个新节点。 */
object NoClickIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = NoClickIndicationNode()

    override fun hashCode(): Int = -1

    override fun equals(other: Any?): Boolean = other === this
}
