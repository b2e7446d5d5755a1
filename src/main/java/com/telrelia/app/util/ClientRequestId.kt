package com.telrelia.app.util

import java.util.UUID

/** 生成随机 UUID 作为客户端请求 id。 */
fun createClientRequestId(): String = UUID.randomUUID().toString()
