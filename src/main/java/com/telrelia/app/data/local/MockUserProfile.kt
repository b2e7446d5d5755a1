/*
 * A user profile whose fields all default to zero or empty strings.
 */
package com.telrelia.app.data.local

data class MockUserProfile(
    val userId: Int = 0,
    val username: String = "",
    val companyId: Int = 0,
)
