package com.telrelia.app.ui.order

/** 订单的目标字段。 */
enum class OrderFieldTarget { PEER, PRICE, QUANTITY, QUALITY, ADDRESS }
