/*
 * Validation failure that also carries the form field it concerns.
 */
package com.telrelia.app.ui.publish

internal class PublishValidationException(
    message: String,
    val target: PublishFieldTarget,
) : IllegalArgumentException(message)
