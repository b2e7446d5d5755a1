package com.telrelia.app.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode

/** Modifier node that draws no click indication. */
private object NoClickIndicationNode : Modifier.Node(), DelegatableNode
