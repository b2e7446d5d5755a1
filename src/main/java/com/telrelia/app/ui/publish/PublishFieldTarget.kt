/*
 * Names the form fields that a failed validation can point back to.
 */
package com.telrelia.app.ui.publish

enum class PublishFieldTarget {
    TITLE,
    MEDIA,
    CATEGORY,
    QUANTITY,
    PRICE_MIN,
    PRICE_MAX,
}
