package com.obdaro.android.data.recurly.model

/** Why a Recurly sign-in failed. */
enum class RepositoryAuthError {
    /**
     * The reason handed to RepositorySignInParameters.onError.
     */
    INACTIVE_SUBSCRIBER_ERROR,
    INVALID_CREDENTIALS_ERROR
}
