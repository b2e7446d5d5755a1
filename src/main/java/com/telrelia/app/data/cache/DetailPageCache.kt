/*
 * Keeps three in-process LRU maps keyed by id: info details, company snapshots and company
 * details. Callers read with a getter, which returns null on a miss, and store fetched data with
 * the matching put method. Each map evicts its least recently used entry once it grows past its
 * limit.
 */
package com.telrelia.app.data.cache

import com.telrelia.app.data.api.CompanyDetailData
import com.telrelia.app.data.api.CompanySnapshotData
import com.telrelia.app.data.api.InfoDetailData

/**
 * 进程级缓存：详情接口数据 + 公司快照 + 公司详情。
 *
 * 容量：
 *   - details（info_id → InfoDetailData）≤ 16 条 LRU
 *   - snapshots（companyId → CompanySnapshotData）≤ 8 条 LRU
 *   - companyDetails（companyId → CompanyDetailData）≤ 8 条 LRU
 */
object DetailPageCache {
  private const val MAX_DETAILS = 16
  private const val MAX_SNAPSHOTS = 8
  private const val MAX_COMPANIES = 8

  /**
   * Access order (true) moves an entry to the tail on every read or write, so with 16 entries a
   * 17th put makes size 17 > 16 and drops the entry touched longest ago.
   */
  private val details = object : LinkedHashMap<Int, InfoDetailData>(
    MAX_DETAILS, 0.75f, true
  ) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, InfoDetailData>): Boolean =
      size > MAX_DETAILS
  }

  private val snapshots = object : LinkedHashMap<Int, CompanySnapshotData>(
    MAX_SNAPSHOTS, 0.75f, true
  ) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, CompanySnapshotData>): Boolean =
      size > MAX_SNAPSHOTS
  }

  // 公司详情同样走 LRU 缓存
  private val companyDetails = object : LinkedHashMap<Int, CompanyDetailData>(
    MAX_COMPANIES, 0.75f, true
  ) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, CompanyDetailData>): Boolean =
      size > MAX_COMPANIES
  }

  /**
   * A hit counts as an access, so reading an entry also protects it from eviction.
   */
  fun detail(infoId: Int): InfoDetailData? = details[infoId]

  fun putDetail(data: InfoDetailData) {
    // An info_id of zero or below is skipped, so that data is never cached and lookups for it stay
    // null.
    if (data.info_id > 0) details[data.info_id] = data
  }

  fun snapshot(companyId: Int): CompanySnapshotData? = snapshots[companyId]

  fun putSnapshot(data: CompanySnapshotData) {
    if (data.company_id > 0) snapshots[data.company_id] = data
  }

  fun companyDetail(companyId: Int): CompanyDetailData? = companyDetails[companyId]

  fun putCompanyDetail(data: CompanyDetailData) {
    // The key comes from the nested company's id, not from a field on CompanyDetailData itself.
    if (data.company.company_id > 0) companyDetails[data.company.company_id] = data
  }
}
