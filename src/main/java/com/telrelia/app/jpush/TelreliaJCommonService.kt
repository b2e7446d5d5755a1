package com.telrelia.app.jpush

import cn.jpush.android.service.JCommonService

/**
 * JPush 公共服务 / JPush common service.
 */
class TelreliaJCommonService : JCommonService()
