/*
 * Holds the access and refresh token pair that TokenStore.save writes in one edit.
 */
package ru.weltalio.app.core.net

data class AuthTokens(val access: String, val refresh: String)
