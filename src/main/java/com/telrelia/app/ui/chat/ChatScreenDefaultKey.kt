/*
 * Supplies a key function that ignores its item and always yields null.
 */
package com.telrelia.app.ui.chat

/** 默认 key：不指定，返回 null。 */
internal object ChatScreenDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
