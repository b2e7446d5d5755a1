package com.telrelia.app.data.cache

import com.telrelia.app.data.api.RegionItem
import kotlinx.serialization.Serializable

/** 落盘条目：savedAtMs 为写入时间（毫秒），items 是列表本体。 */
@Serializable
private data class DiskEntry(
  val savedAtMs: Long,
  val items: List<RegionItem> = emptyList(),
)
