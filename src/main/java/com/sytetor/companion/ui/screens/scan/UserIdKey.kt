/*
 * A key function that identifies a detected user by its userId value.
 */
package com.sytetor.companion.ui.screens.scan

object UserIdKey : (DetectedUser) -> Any { override fun invoke(user: DetectedUser): Any = user.userId }
