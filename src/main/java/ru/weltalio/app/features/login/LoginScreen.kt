/*
 * Builds the staff sign-in screen and the phone normalization used when it submits. LoginScreen
 * holds the phone, password, password visibility, loading and error values as Compose state and
 * works out from them whether the sign-in button is enabled. Submitting runs
 * SessionBootstrap.login and then SessionBootstrap.apply in a coroutine, and any exception becomes
 * a visible error line. A saved flag replaces the whole screen with MarketAuthScreen until that
 * screen's callback clears the flag.
 */
package ru.weltalio.app.features.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.R
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/**
 * Keeps only the digits of raw and rewrites the eleven-digit forms. A leading 8 becomes +7
 * followed by the other ten digits, so "8 912 345-67-89" gives "+79123456789". A leading 7 only
 * gains a plus.
 */
fun normalizePhone(raw: String): String {
    val digits = raw.filter(Char::isDigit)
    return when {
        // The 8 and 7 checks come before the plus check, so "+89123456789" still becomes
        // "+79123456789".
        digits.startsWith("8") && digits.length == 11 -> "+7${digits.drop(1)}"
        digits.startsWith("7") && digits.length == 11 -> "+$digits"
        // Any other input that starts with a plus gets one plus before its digits, whatever their
        // count. Input without a plus ends up as bare digits.
        raw.startsWith("+") -> "+$digits"
        else -> digits
    }
}

/**
 * Draws the form and owns all of its state. PhoneField, the password field and the buttons only
 * report changes back through lambdas that write to the variables declared here.
 */
@Composable
fun LoginScreen(container: AppContainer) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps these values when the activity is recreated, for example on rotation.
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var showPassword by rememberSaveable { mutableStateOf(false) }
    // isLoading uses plain remember, unlike the values around it, so it is not restored on
    // recreation and starts again as false.
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var showMarketAuth by rememberSaveable { mutableStateOf(false) }

    // The early return stops any of the login layout from composing while the buyer flow is shown.
    // The callback resets the flag, and the next recomposition draws this form again with the
    // saved phone and password still filled in.
    if (showMarketAuth) {
        MarketAuthScreen(container) { showMarketAuth = false }
        return
    }

    // This is recomputed on every recomposition. Typing, clearing the password or starting a
    // request all change state, which re-evaluates whether the button is enabled.
    val canSubmit = isCompletePhone(phone) && password.isNotEmpty() && !isLoading

    // The three gradient stops are evenly spaced. The accent tint at 18% alpha therefore fades
    // into the plain background by the middle of the screen and stays plain below that.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        palette.accent.copy(alpha = 0.18f),
                        palette.background,
                        palette.background,
                    ),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // verticalScroll comes before padding, so the padding scrolls with the content and the
        // form stays reachable when the keyboard takes up space.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 60.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.brand_logo),
                    contentDescription = "Weltalio",
                    modifier = Modifier.width(210.dp).aspectRatio(1.55f),
                    colorFilter = ColorFilter.tint(palette.ink),
                )
                Text("Учёт авторазбора", color = palette.inkSoft, fontSize = 15.sp)
            }

            Column(
                modifier = Modifier.fillMaxWidth().glassCard().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Both fields use one colour set so they look the same. The transparent indicator
                // colours hide the default underline.
                val colors = TextFieldDefaults.colors(
                    focusedTextColor = palette.ink,
                    unfocusedTextColor = palette.ink,
                    focusedContainerColor = palette.background,
                    unfocusedContainerColor = palette.background,
                    cursorColor = palette.accent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                )
                PhoneField(phone, { phone = it }, colors)
                TextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Пароль", color = palette.inkSoft) },
                    leadingIcon = { Icon(Icons.Default.Lock, null, Modifier.size(18.dp), palette.accent) },
                    trailingIcon = {
                        IconButton(onClick = { showPassword = !showPassword }) {
                            Icon(
                                if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                if (showPassword) "Скрыть пароль" else "Показать пароль",
                                Modifier.size(18.dp),
                                palette.accent,
                            )
                        }
                    },
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    colors = colors,
                )
            }

            // The error text is shown only while errorMessage is non-null. The next submit clears
            // it.
            errorMessage?.let {
                Text(it, modifier = Modifier.padding(horizontal = 24.dp), color = palette.danger, fontSize = 13.sp)
            }

            PrimaryButton(
                text = if (isLoading) "Входим..." else "Войти",
                modifier = Modifier.padding(horizontal = 4.dp),
                enabled = canSubmit,
                loading = isLoading,
            ) {
                // Clearing the error and setting isLoading before launching disables the button at
                // once, so a second tap cannot start a parallel login.
                errorMessage = null
                isLoading = true
                scope.launch {
                    try {
                        // The "+" prefix means normalizePhone never takes its bare-digit branch
                        // here, so the value sent always begins with a plus.
                        val auth = SessionBootstrap.login(container, normalizePhone("+$phone"), password)
                        // apply runs only if login returned without throwing. It receives the
                        // returned auth result.
                        SessionBootstrap.apply(container, auth, false)
                    } catch (e: Exception) {
                        // An exception from either login or apply lands here. authErrorText
                        // receives the exception together with a fallback message about a wrong
                        // phone or password.
                        errorMessage = SessionBootstrap.authErrorText(e, "Неверный телефон или пароль.")
                    } finally {
                        // Resetting in finally re-enables the form after both success and failure.
                        isLoading = false
                    }
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The button is disabled while a login request is running, so the screen cannot
                // switch to the buyer flow in the middle of a request.
                OutlinedButton(
                    onClick = { showMarketAuth = true },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    enabled = !isLoading,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = palette.accent,
                    ),
                    border = BorderStroke(1.dp, palette.accent.copy(alpha = 0.55f)),
                ) {
                    Text("Войти или зарегистрироваться как покупатель", fontWeight = FontWeight.SemiBold)
                }
                Text(
                    "Покупка машинокомплектов — вход или регистрация без учёта",
                    color = palette.inkSoft,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
