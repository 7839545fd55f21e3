/*
 * Keeps the Recurly sign-in form's state as Compose state for the screens, and its one-time
 * outcomes as LiveData for the host. The host calls setService first. signIn then checks both
 * fields, and only when both are filled does it run RecurlyRepository.signIn in viewModelScope.
 * Its success and error callbacks set signedIn, the expired flag or the credential errors. Editing
 * a field clears that field's error, and the reset-password link is offered only when a reset URL
 * was given.
 */
package com.obdaro.android.ui.recurly.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdaro.android.data.recurly.RecurlyRepository
import com.obdaro.android.data.recurly.model.RepositoryAuthError
import com.obdaro.android.data.recurly.model.RepositorySignInParameters
import com.obdaro.android.mln.R
import com.obdaro.paywall.support.recurly.RecurlyService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The Recurly sign-in form: the account typed in, its checks, and the sign-in through
 * [RecurlyRepository]. The host sets the paywall's [RecurlyService] and watches [signedIn] and
 * [closed].
 */
@HiltViewModel
class RecurlyViewModel @Inject constructor(private val repository: RecurlyRepository) : ViewModel() {

    private var service: RecurlyService? = null
    private var resetPasswordUrl: String? = null

    private val loading = mutableStateOf(false)
    private val expired = mutableStateOf(false)
    private val emailError = mutableStateOf(false)
    private val passwordError = mutableStateOf(false)
    private val recoverPasswordVisible = mutableStateOf(false)
    private val emailState = mutableStateOf("")
    private val passwordState = mutableStateOf("")
    /**
     * Only true or a URL is ever posted to these, and LiveData replays the last value to each new
     * observer.
     */
    private val signedInEvent = MutableLiveData<Boolean>()
    private val closedEvent = MutableLiveData<Boolean>()
    private val resetPasswordEvent = MutableLiveData<String>()

    val email: State<String> = emailState
    val password: State<String> = passwordState
    /** The message under the fields in error. */
    private val errorMessageState = mutableIntStateOf(R.string.required)
    val errorMessage: State<Int> = errorMessageState

    /** True once the account is accepted. */
    val signedIn: LiveData<Boolean> = signedInEvent
    /** True once the reader closes the form. */
    val closed: LiveData<Boolean> = closedEvent
    /** The page to reset a forgotten password, once asked for. */
    val resetPassword: LiveData<String> = resetPasswordEvent

    /**
     * This also decides whether the recover-password link shows: a null URL hides it, and
     * onResetPasswordClicked then does nothing.
     */
    fun setService(service: RecurlyService, resetPasswordUrl: String?) {
        this.service = service
        this.resetPasswordUrl = resetPasswordUrl
        recoverPasswordVisible.value = resetPasswordUrl != null
    }

    fun isScreenLoading(): State<Boolean> = loading
    fun isSubscriptionExpired(): MutableState<Boolean> = expired
    fun isEmailError(): State<Boolean> = emailError
    fun isPasswordError(): State<Boolean> = passwordError
    fun isRecoverPasswordVisible(): State<Boolean> = recoverPasswordVisible

    /**
     * Typing clears only this field's error flag; errorMessage keeps its text until the next
     * sign-in sets it.
     */
    fun onEmailChange(value: String) {
        emailState.value = value
        emailError.value = false
    }

    fun onPasswordChange(value: String) {
        passwordState.value = value
        passwordError.value = false
    }

    fun onCloseButtonClicked() {
        closedEvent.value = true
    }

    fun onResetPasswordClicked() {
        resetPasswordUrl?.let { resetPasswordEvent.value = it }
    }

    /** Signs in with the account typed in; an empty field is marked "required" and not sent. */
    fun signIn() {
        val service = service ?: throw IllegalStateException("No Recurly service set")
        // Both flags are set before returning, so two empty fields are marked together. For
        // example, e-mail "a" with password " " marks only the password, since isBlank treats
        // whitespace as empty.
        emailError.value = email.value.isBlank()
        passwordError.value = password.value.isBlank()
        if (emailError.value || passwordError.value) {
            // The message goes back to "required", replacing any invalid-credentials text left by
            // an earlier failed sign-in.
            errorMessageState.intValue = R.string.required
            return
        }
        loading.value = true
        viewModelScope.launch {
            repository.signIn(service, RepositorySignInParameters(email.value, password.value,
                onSuccess = { signedInEvent.value = true },
                onError = { error ->
                    when (error) {
                        // An inactive subscriber sets the expired flag that the expired notice's
                        // OK button clears; the fields stay unmarked.
                        RepositoryAuthError.INACTIVE_SUBSCRIBER_ERROR -> expired.value = true
                        // Wrong credentials mark both fields and show the one shared message under
                        // them.
                        RepositoryAuthError.INVALID_CREDENTIALS_ERROR -> {
                            errorMessageState.intValue = R.string.recurly_invalid_credentials
                            emailError.value = true
                            passwordError.value = true
                        }
                    }
                }))
            loading.value = false
        }
    }
}
