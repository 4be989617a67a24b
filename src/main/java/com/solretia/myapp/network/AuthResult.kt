/*
 * Three outcomes of authenticate: success, login required, or error.
 */
package com.solretia.myapp.network

sealed class AuthResult {
    object Success: AuthResult()
    object LoginRequired: AuthResult()
    data class Error(val reason: String): AuthResult()
}
