/*
 * Renders a numeric code field for login and submits the code when the keyboard's Done action
 * fires, by launching the suspend login in the given coroutine scope with a callback that stores
 * the loading flag. The field reads and writes its text through a MutableState and strips
 * non-digits on every edit. loginFormContent adapts a hoisted String and setter callbacks to that
 * MutableState interface through ForwardingState, so a parent can own the values.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoginFieldContent(
    private val focusRequester: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val navController: NavController,
    private val apiService: ApiService,
    private val code: MutableState<String>,
    private val loadingLogin: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(
        boxScope: BoxScope
    ) {
        val modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)

        val colors = TextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = Color.White.copy(alpha = 0.2f),
            unfocusedContainerColor = Color.White.copy(alpha = 0.2f),
            cursorColor = Color.White,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            focusedLabelColor = Color.White,
            unfocusedLabelColor = Color.White
        )

        // The number keyboard is only a request to the input method, and pasted text can still
        // hold other characters, so the filter in onValueChange is what keeps the code
        // digits-only.
        val keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        )

        // Pressing Done on the keyboard submits the entered code
        val onDoneAction: KeyboardActionScope.() -> Unit = remember(
            coroutineScope, context,
            navController, apiService
        ) {
            {
                // login is a suspend function and the keyboard callback is not, so the call runs
                // in the supplied scope.
                coroutineScope.launch {
                    // code.value is read when the coroutine runs, not when the lambda is
                    // remembered, so the latest text is sent.
                    login(
                        context,
                        navController,
                        apiService,
                        code.value
                    ) { isLoading ->
                        loadingLogin.value = isLoading
                    }
                }
            }
        }

        val keyboardActions = KeyboardActions(
            onDone = onDoneAction
        )

        TextField(
            value = code.value,
            onValueChange = { newText ->
                code.value = newText.filter { it.isDigit() }
            },
            modifier = modifier,
            label = { Text("Enter code") },
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            shape = RoundedCornerShape(10.dp),
            colors = colors
        )
    }
}

// The login screen keeps the code and the loading flag itself; the field reads and writes them
// through these states.
@Composable
fun BoxScope.loginFormContent(
    focusRequester: FocusRequester,
    coroutineScope: CoroutineScope,
    context: Context,
    navController: NavController,
    apiService: ApiService,
    code: String,
    setCode: (String) -> Unit,
    setLoading: (Boolean) -> Unit
) {
    // These hold the latest code and setters on each recomposition, so the states built once below
    // read and write current values rather than the first ones captured.
    val currentCode = rememberUpdatedState(code)
    val currentSetCode = rememberUpdatedState(setCode)
    val currentSetLoading = rememberUpdatedState(setLoading)
    val states = remember {
        // The loading state always reads back false. Only its writes matter, and they go to
        // setLoading.
        ForwardingState({ currentCode.value }, { currentSetCode.value(it) }) to ForwardingState({ false }, { currentSetLoading.value(it) })
    }
    LoginFieldContent(focusRequester, coroutineScope, context, navController, apiService, states.first, states.second)(this)
}

/**
 * MutableState with no storage of its own: get calls read and set calls write. Recomposition
 * depends on read touching snapshot state, as the rememberUpdatedState values above do.
 */
internal class ForwardingState<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = read()
        set(value) = write(value)
    override fun component1(): T = value
    /**
     * Destructuring yields the raw write function itself.
     */
    override fun component2(): (T) -> Unit = write
}
