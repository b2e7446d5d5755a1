package com.telrelia.app.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import com.telrelia.app.config.EnvStorage

/**
 * 已保存账号库：文件名由 [EnvStorage.dataStoreName] 解析。
 */

internal val Context.accountDataStore by preferencesDataStore(name = EnvStorage.dataStoreName("saved_accounts"))
