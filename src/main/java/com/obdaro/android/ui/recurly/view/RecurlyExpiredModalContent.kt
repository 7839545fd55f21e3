/*
 * Draws the Recurly expired-subscription notice and lets a ComposeView host the Recurly sign-in
 * screen. The notice reads only string resources and writes one piece of state. Its OK button
 * clears the view model's expired flag, which signIn sets when the repository reports an inactive
 * subscriber.
 */
package com.obdaro.android.ui.recurly.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdaro.android.mln.R
import com.obdaro.android.ui.recurly.viewmodel.RecurlyViewModel
import com.obdaro.android.ui.utils.composables.roboto

/**
 * These are shared text styles; the notice copies the title style with black text in place of the
 * default colour.
 */
internal val kToolbarTitleStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium, fontFamily = roboto)
internal val kExtraStyleSemiBold = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = roboto, color = Color.White)

/** The expired-subscription notice: what happened, and OK to go back to the form. */
@Composable
fun RecurlyExpiredModalContent(viewModel: RecurlyViewModel) {
    Column(modifier = Modifier.padding(24.dp)) {
        Text(text = stringResource(R.string.recurly_subscription_expired), style = kToolbarTitleStyle.copy(Color.Black))
        Text(text = stringResource(R.string.recurly_subscription_expired_message), modifier = Modifier.padding(top = 12.dp))
        // The view model hands out the expired flag as a MutableState, so the button writes it
        // directly instead of calling a method.
        TextButton(onClick = { viewModel.isSubscriptionExpired().value = false }, modifier = Modifier.align(Alignment.End)) {
            Text(text = stringResource(R.string.recurly_ok))
        }
    }
}

/** Shows the Recurly sign-in over the view model in a view (for the reader's paywall cover). */
fun ComposeView.showRecurlyLogin(viewModel: RecurlyViewModel) = setContent { RecurlyLoginScreen(viewModel) }
