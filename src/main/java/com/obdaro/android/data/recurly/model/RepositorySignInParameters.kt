package com.obdaro.android.data.recurly.model

/** A Recurly sign-in: the account, and what to do when it is accepted or fails. */
data class RepositorySignInParameters(
    val email: String,
    val password: String,
    val onSuccess: () -> Unit,
    val onError: (RepositoryAuthError) -> Unit
)
