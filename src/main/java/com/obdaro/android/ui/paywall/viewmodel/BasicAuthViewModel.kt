/*
 * Holds the basic-auth form's state. Setting user or password recomputes canSubmit, and login runs
 * the service's authorize in viewModelScope. It shows the busy flag through isRequesting and the
 * outcome, an authorization or a caught exception, as one AuthResponse in authResult. setService
 * must be called before login, or login throws.
 */
package com.obdaro.android.ui.paywall.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdaro.paywall.PaywallAuthorization
import com.obdaro.paywall.auth.BasicAuthenticationService
import kotlinx.coroutines.launch

/** The basic-auth sign-in form: the account typed in, and the service's answer. */
class BasicAuthViewModel : ViewModel() {

    sealed class AuthResponse {
        class Result(val auth: PaywallAuthorization) : AuthResponse()
        class Error(val error: Throwable) : AuthResponse()
    }

    private var service: BasicAuthenticationService? = null

    private val submittable = MutableLiveData(false)
    private val requesting = MutableLiveData(false)
    private val result = MutableLiveData<AuthResponse>()

    /** Whether both fields are filled in, so the form can be sent. */
    val canSubmit: LiveData<Boolean> = submittable
    val isRequesting: LiveData<Boolean> = requesting
    val authResult: LiveData<AuthResponse> = result

    var user: String = ""
        set(value) {
            field = value
            submittable.value = canSend()
        }

    var password: String = ""
        set(value) {
            field = value
            submittable.value = canSend()
        }

    fun setService(service: BasicAuthenticationService) {
        this.service = service
    }

    private fun canSend() = user.isNotBlank() && password.isNotBlank()

    /** Sends the account to the service; an empty field is refused. */
    fun login() {
        val service = service ?: throw IllegalStateException("No basic-auth service set")
        // Blank fields, or a request already in flight, make login do nothing, so repeated taps
        // send at most one request at a time.
        if (!canSend() || requesting.value == true) return
        requesting.value = true
        viewModelScope.launch {
            val response = try {
                AuthResponse.Result(service.authorize(user, password))
            } catch (e: Exception) {
                AuthResponse.Error(e)
            }
            // The busy flag is cleared before the result is posted, so an observer reacting to
            // authResult already sees isRequesting as false.
            requesting.value = false
            result.value = response
        }
    }
}
