/*
 * Shows a sign-in screen for a subscription flow: a centred spinner while the view model reports
 * loading, otherwise a form with a close button, email and password fields, an optional
 * forgot-password link and a Continue button. A dialog is drawn over the form whenever the view
 * model flags the subscription as expired. Typing flows into the view model through onEmailChange
 * and onPasswordChange, and the screen reads the values, error flags and error message back
 * through holders it captures once from the view model. Sign-in starts from the Continue button or
 * from the password field's keyboard action, and both call the same signIn method.
 */
package com.obdaro.android.ui.recurly.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.obdaro.android.mln.R
import com.obdaro.android.ui.recurly.viewmodel.RecurlyViewModel
import com.obdaro.android.ui.utils.composables.roboto

/**
 * Size of the close icon in the toolbar row.
 */
private val kIconSize = 24.dp
internal val kHideIconSize = 20.dp

/**
 * Height of the Continue button's visible surface; the 55dp top padding applied before it sits
 * outside this height.
 */
private val kButtonHeight = 50.dp

/**
 * Reads isScreenLoading().value on every composition and shows either the spinner or the form.
 * hiltViewModel supplies the view model scoped to the nearest navigation or activity owner unless
 * a caller passes one in.
 */
@Composable
fun RecurlyLoginScreen(model: RecurlyViewModel = hiltViewModel()) {
    if (model.isScreenLoading().value) {
        RecurlyLoginLoadingUI()
    } else {
        RecurlyLoginScreenUI(model)
    }
}

@Composable
fun RecurlyLoginLoadingUI() {
    Box(
        modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center
    ) {
        // The spinner colour is a literal, not taken from the colour resources the form uses.
        CircularProgressIndicator(color = Color(0xFF1478A0))
    }
}

@Composable
fun RecurlyLoginScreenUI(viewModel: RecurlyViewModel) {
    // The dialog opens in its own window above the form, so the form below is still composed while
    // the dialog is up.
    if (viewModel.isSubscriptionExpired().value) {
        RecurlyExpiredModal(viewModel)
    }
    // The remember block runs only on first composition, so the holder captured then is kept; the
    // delegate reads its value on each recomposition. The view model must therefore keep updating
    // the same holder object rather than swapping in a new one.
    val email by remember { viewModel.email }
    val password by remember { viewModel.password }
    // isEmailError() is called once; only the value of the returned holder is read later, inside
    // the TextField.
    val isEmailError = remember { viewModel.isEmailError() }
    val isPasswordError = remember { viewModel.isPasswordError() }
    // Holds a string resource id that stringResource resolves. Both fields share it, so if both
    // error flags are set they show the same message.
    val errorMessage = remember { viewModel.errorMessage }

    // rememberSaveable keeps the show-password toggle across configuration changes such as
    // rotation; it starts masked.
    var passwordVisible by rememberSaveable { mutableStateOf(value = false) }
    // This one red is used for the cursor, indicator, trailing icon, label and supporting text of
    // a field in error.
    val kErrorColor = Color(color = 0xFFD01632)
    val focusManager = LocalFocusManager.current
    val colorOnSurface = colorResource(R.color.colorOnSurface)
    val colorPrimary = colorResource(R.color.colorPrimary)
    val colorTextFieldBackground = colorResource(R.color.colorTextFieldBackground)
    val colorTextFieldUnfocusedIndicator = colorResource(R.color.colorTextFieldUnfocusedIndicator)
    val colorTextFieldFocusedLabel = colorResource(R.color.colorTextFieldFocusedLabel)
    // Both fields share one colour set. The container colour is the same in every state, so an
    // error changes only the cursor, indicator, icon and label. Unfocused labels also use the
    // focused label colour, so label colour does not change with focus.
    val colors = TextFieldDefaults.colors(
        focusedContainerColor = colorTextFieldBackground,
        unfocusedContainerColor = colorTextFieldBackground,
        disabledContainerColor = colorTextFieldBackground,
        errorContainerColor = colorTextFieldBackground,
        cursorColor = colorPrimary,
        errorCursorColor = kErrorColor,
        focusedIndicatorColor = colorPrimary,
        unfocusedIndicatorColor = colorTextFieldUnfocusedIndicator,
        errorIndicatorColor = kErrorColor,
        focusedTrailingIconColor = colorPrimary,
        unfocusedTrailingIconColor = colorPrimary,
        errorTrailingIconColor = kErrorColor,
        focusedLabelColor = colorTextFieldFocusedLabel,
        unfocusedLabelColor = colorTextFieldFocusedLabel,
        errorLabelColor = kErrorColor,
    )
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 25.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The close icon has an empty contentDescription.
            IconButton(onClick = { viewModel.onCloseButtonClicked() }) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_close),
                    contentDescription = "",
                    modifier = Modifier.size(kIconSize),
                    tint = colorOnSurface
                )
            }
            Text(
                text = stringResource(R.string.sign_in),
                style = kToolbarTitleStyle.copy(colorOnSurface)
            )
        }

        // Inner column holding the form, padded 19dp at the sides and 45dp top and bottom below
        // the toolbar row.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 19.dp, vertical = 45.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Any keyboard action (Next, Done and so on) moves focus forward, which reaches the
            // password field.
            TextField(
                value = email,
                onValueChange = { viewModel.onEmailChange(it) },
                keyboardActions = KeyboardActions(onAny = {
                    focusManager.moveFocus(FocusDirection.Next)
                }),
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = stringResource(id = R.string.email)) },
                placeholder = { Text(text = stringResource(id = R.string.email_hint)) },
                isError = isEmailError.value,
                supportingText = {
                    if (isEmailError.value) {
                        // When the email flag is set, the shared error message replaces the hint.
                        // Both branches render text in the same 12sp/16sp style, so the field
                        // keeps its height when it switches.
                        Text(
                            text = stringResource(id = errorMessage.value),
                            style = TextStyle(
                                color = kErrorColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = roboto,
                                lineHeight = 16.sp
                            )
                        )
                    } else {
                        // With no error, the "required" hint is shown in the label colour.
                        Text(
                            text = stringResource(id = R.string.required),
                            style = TextStyle(
                                color = colorTextFieldFocusedLabel,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = roboto,
                                lineHeight = 16.sp
                            )
                        )
                    }
                },
                singleLine = true,
                colors = colors,
            )
            // Any keyboard action here clears focus and then calls signIn. This gives the same
            // result as tapping Continue, so sign-in logic lives only in the view model.
            TextField(
                value = password,
                onValueChange = { viewModel.onPasswordChange(it) },
                keyboardActions = KeyboardActions(onAny = {
                    focusManager.clearFocus()
                    viewModel.signIn()
                }),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                label = { Text(text = stringResource(id = R.string.password)) },
                placeholder = { Text(text = stringResource(id = R.string.password_hint)) },
                isError = isPasswordError.value,
                visualTransformation = if (passwordVisible) {
                    // Plain text while the toggle is on.
                    VisualTransformation.None
                } else {
                    // Masks each character while the toggle is off.
                    PasswordVisualTransformation()
                },
                trailingIcon = {
                    val image = if (passwordVisible) {
                        // The icon shows the action a tap would take: "off" while the password is
                        // visible, the plain eye while it is masked.
                        Icons.Outlined.VisibilityOff
                    } else {
                        Icons.Filled.Visibility
                    }
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        // Flips only the local toggle; the view model never sees it.
                        Icon(imageVector = image, contentDescription = "")
                    }
                },
                supportingText = {
                    if (isPasswordError.value) {
                        // Same error text and style as the email field, driven by the password
                        // error flag.
                        Text(
                            text = stringResource(id = errorMessage.value),
                            style = TextStyle(
                                color = kErrorColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = roboto,
                                lineHeight = 16.sp
                            )
                        )
                    } else {
                        // Same "required" hint as the email field, in the label colour.
                        Text(
                            text = stringResource(id = R.string.required),
                            style = TextStyle(
                                color = colorTextFieldFocusedLabel,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = roboto,
                                lineHeight = 16.sp
                            )
                        )
                    }
                },
                singleLine = true,
                colors = colors,
            )
            // The link appears only while the view model's flag is true and is pushed to the
            // column's end edge.
            if (viewModel.isRecoverPasswordVisible().value) {
                TextButton(
                    onClick = { viewModel.onResetPasswordClicked() }, modifier = Modifier
                        .padding(top = 27.dp)
                        .align(alignment = Alignment.End)
                ) {
                    Text(
                        text = stringResource(R.string.forgot_password),
                        style = TextStyle(
                            color = colorPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = roboto,
                            lineHeight = 19.sp
                        )
                    )
                }
            }
            // Padding comes before height in the chain, so the button takes 55dp of gap plus a
            // 50dp surface, 105dp of layout in all.
            Button(
                onClick = { viewModel.signIn() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 55.dp)
                    .height(kButtonHeight),
                colors = ButtonDefaults.buttonColors(containerColor = colorPrimary)
            ) {
                Text(text = stringResource(R.string.continue_text), style = kExtraStyleSemiBold)
            }
        }
    }
}

@Composable
fun RecurlyExpiredModal(viewModel: RecurlyViewModel) {
    // Back press or an outside tap writes false into the holder returned by
    // isSubscriptionExpired(). The check in RecurlyLoginScreenUI then drops the dialog on the next
    // composition, provided the call returns the same holder each time.
    Dialog(onDismissRequest = { viewModel.isSubscriptionExpired().value = false }) {
        // The dialog is a fixed 289dp wide white surface with 16dp rounded corners; its content
        // gets the view model directly.
        Surface(
            modifier = Modifier.width(289.dp), shape = RoundedCornerShape(16.dp), color = Color.White
        ) {
            RecurlyExpiredModalContent(viewModel)
        }
    }
}
