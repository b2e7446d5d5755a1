/*
 * Lists the places a deep link can open. Publish and CustomerService carry no id, Order takes a
 * Long number, and the others take Int ids.
 */
package com.telrelia.app.util

sealed class DeepLinkTarget {
    data class Info(val infoId: Int) : DeepLinkTarget()
    data class Company(val companyId: Int) : DeepLinkTarget()
    data object Publish : DeepLinkTarget()
    data class Order(val orderNo: Long) : DeepLinkTarget()
    data class Protocol(val protocolId: Int) : DeepLinkTarget()
    data object CustomerService : DeepLinkTarget()
}
