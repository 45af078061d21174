/*
 * Shows a market sign-in and sign-up screen that collects the phone, password and, for sign-up,
 * name, email and consent, then authenticates through SessionBootstrap. Form state lives in
 * saveable Compose state, and the derived canSubmit flag gates both the button and submit().
 * submit() runs in a coroutine: it optionally signs up, always logs in with the same phone and
 * password, then applies the session. Failures become errorText, and isLoading locks out back
 * navigation and resubmission while a request runs.
 */
package ru.weltalio.app.features.login

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/**
 * Title and URL pairs, rendered left to right in this order as tappable links under the consent
 * checkbox, only on the sign-up tab.
 */
private val LEGAL_LINKS = listOf(
    "Согласие" to "https://demoplace.example/legal/consent",
    "Политика" to "https://demoplace.example/legal/privacy",
    "Правила" to "https://demoplace.example/legal/market",
)

// Вход и регистрация в маркете по телефону и паролю.
@Composable
fun MarketAuthScreen(container: AppContainer, onClose: () -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Saveable state keeps the tab, the inputs and any error across configuration changes;
    // switching tabs does not clear the inputs, so the name, email and consent entered on sign-up
    // survive a switch to the login tab.
    var isSignup by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    var consent by rememberSaveable { mutableStateOf(false) }
    // Held with plain remember, unlike the fields above, so it returns to false whenever the
    // composition is recreated.
    var isLoading by remember { mutableStateOf(false) }
    var errorText by rememberSaveable { mutableStateOf<String?>(null) }

    // While a request is running this handler is disabled and does not intercept back, so back
    // presses reach whatever handler lies beneath; otherwise back closes the screen.
    BackHandler(enabled = !isLoading) { onClose() }
    // Login needs only a complete phone and a non-empty password; sign-up also needs a non-blank
    // email and ticked consent, while the name is never required. For example, on sign-up with a
    // valid phone and password but consent unticked, canSubmit is false.
    val canSubmit = isCompletePhone(phone) && password.isNotEmpty() && !isLoading &&
        (!isSignup || (email.isNotBlank() && consent))

    // Reads the canSubmit value captured in this composition, so a stale or disabled state returns
    // without doing anything.
    fun submit() {
        if (!canSubmit) return
        // The old error is cleared before the request, so a message is only ever shown for the
        // latest attempt.
        errorText = null
        isLoading = true
        scope.launch {
            try {
                // The phone state is held without a leading plus, so one is prepended before
                // normalizing; the same normalized value is used for both sign-up and login.
                val normalized = normalizePhone("+${phone}")
                if (isSignup) {
                    // Runs only on the sign-up tab; if it throws, login is skipped and the catch
                    // below shows the sign-up message.
                    SessionBootstrap.marketSignup(
                        container = container,
                        phone = normalized,
                        email = email.trim(),
                        password = password,
                        fullName = name.trim(),
                        consent = consent,
                    )
                }
                // Sign-up does not return a session here, so a fresh account is logged in straight
                // after with the same credentials.
                val auth = SessionBootstrap.login(container, phone = normalized, password = password)
                // The session is always applied as market-only, whichever tab was used; the
                // screen offers no option to turn it off.
                SessionBootstrap.apply(container, auth, marketOnlyRequested = true)
            } catch (e: Exception) {
                // authErrorText receives the exception plus a fallback message chosen by the
                // current tab.
                errorText = SessionBootstrap.authErrorText(
                    e,
                    if (isSignup) "Не удалось зарегистрироваться. Проверьте данные."
                    else "Не удалось войти. Проверьте телефон и пароль."
                )
            } finally {
                // Runs on success and failure alike, so the button and back handling are always
                // released.
                isLoading = false
            }
        }
    }

    // The gradient has three evenly spaced stops, accent at 18% alpha and then background twice,
    // so the tint fades out over the top half and the lower half is plain background.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        palette.accent.copy(alpha = 0.18f),
                        palette.background,
                        palette.background,
                    )
                )
            ),
    ) {
        // Padding is applied after verticalScroll, so it pads the scrolled content rather than the
        // viewport.
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
        ) {
            // The back button sits at the start and the title is centered over the full width, so
            // the title stays centered regardless of the button's size.
            Box(Modifier.fillMaxWidth()) {
                // Disabled while loading, matching the BackHandler, so the screen cannot be closed
                // mid-request.
                IconButton(
                    onClick = onClose,
                    enabled = !isLoading,
                    modifier = Modifier.align(Alignment.CenterStart),
                ) {
                    Icon(
                        Icons.Default.ArrowBack,
                        contentDescription = "Назад",
                        tint = palette.accent,
                    )
                }
                Text(
                    text = "Маркет",
                    color = palette.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = "Машинокомплекты оптом",
                    color = palette.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Витрина разборок: комплекты, товары и услуги",
                    color = palette.inkSoft,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The selected index mirrors isSignup: 0 for login, 1 for sign-up.
                TabRow(
                    selectedTabIndex = if (isSignup) 1 else 0,
                    containerColor = Color.Transparent,
                    contentColor = palette.accent,
                ) {
                    // Each tab click also clears errorText, so a message from the other mode does
                    // not linger.
                    Tab(
                        selected = !isSignup,
                        onClick = { isSignup = false; errorText = null },
                        text = { Text("Вход") },
                    )
                    Tab(
                        selected = isSignup,
                        onClick = { isSignup = true; errorText = null },
                        text = { Text("Регистрация") },
                    )
                }

                // Shared by every field; the indicator lines are transparent and the container
                // matches the screen background, so the fields sit flat inside the card.
                val fieldColors = TextFieldDefaults.colors(
                    focusedTextColor = palette.ink,
                    unfocusedTextColor = palette.ink,
                    focusedContainerColor = palette.background,
                    unfocusedContainerColor = palette.background,
                    cursorColor = palette.accent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                )

                // Как к вам обращаться показываем только при регистрации, в входе это ненужное поле.
                if (isSignup) {
                    // The name is trimmed on submit and passed as fullName; it may stay empty.
                    TextField(
                        value = name,
                        onValueChange = { name = it },
                        singleLine = true,
                        placeholder = { Text("Как к вам обращаться", color = palette.inkSoft) },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Person,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = palette.accent,
                            )
                        },
                        colors = fieldColors,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Writes straight into phone, which canSubmit checks with isCompletePhone.
                PhoneField(
                    value = phone,
                    onValueChange = { phone = it },
                    colors = fieldColors,
                )
                if (isSignup) {
                    // The email is trimmed on submit; canSubmit only checks that it is not blank,
                    // not its format.
                    TextField(
                        value = email,
                        onValueChange = { email = it },
                        singleLine = true,
                        placeholder = { Text("you@example.com", color = palette.inkSoft) },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Email,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = palette.accent,
                            )
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        colors = fieldColors,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The password is sent as typed, untrimmed; the UI only checks that it is
                // non-empty.
                TextField(
                    value = password,
                    onValueChange = { password = it },
                    singleLine = true,
                    placeholder = { Text("Пароль", color = palette.inkSoft) },
                    leadingIcon = {
                        Icon(
                            Icons.Default.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = palette.accent,
                        )
                    },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            // The icon shows the action a tap will perform: VisibilityOff while
                            // the text is shown, Visibility while it is masked.
                            Icon(
                                if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = if (passwordVisible) "Скрыть пароль" else "Показать пароль",
                                modifier = Modifier.size(18.dp),
                                tint = palette.accent,
                            )
                        }
                    },
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Требования к паролю при регистрации.
                if (isSignup) {
                    // Hint text only; the password rules it describes are not checked anywhere on
                    // this screen.
                    Text(
                        text = "Минимум 8 символов, латиница, заглавная буква и цифра или символ.",
                        color = palette.inkSoft,
                        fontSize = 11.sp,
                    )
                    // При регистрации нужно явное согласие на обработку ПД.
                    Row(
                        modifier = Modifier.clickable { consent = !consent },
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both the checkbox and the whole row toggle consent, so tapping the long
                        // label works too.
                        Checkbox(
                            checked = consent,
                            onCheckedChange = { consent = it },
                        )
                        // The top padding pushes the label down toward the checkbox's baseline
                        // because the row aligns children to the top.
                        Text(
                            text = "Даю согласие на обработку персональных данных, ознакомлен(а) с политикой и принимаю правила маркетплейса",
                            color = palette.inkSoft,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each link fires an implicit ACTION_VIEW intent from the composition's
                        // context, leaving the choice of app to the system.
                        for ((title, url) in LEGAL_LINKS) {
                            Text(
                                text = title,
                                color = palette.accent,
                                fontSize = 11.sp,
                                modifier = Modifier.clickable {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                },
                            )
                        }
                    }
                }
            }

            // Shown under the card only while errorText is non-null.
            errorText?.let {
                Text(
                    text = it,
                    color = palette.danger,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // The label gives loading priority over mode, so the button reads "Секунду..." on
            // either tab while a request runs.
            PrimaryButton(
                text = when {
                    isLoading -> "Секунду..."
                    isSignup -> "Зарегистрироваться"
                    else -> "Войти"
                },
                onClick = ::submit,
                enabled = canSubmit,
                loading = isLoading,
                modifier = Modifier.padding(horizontal = 4.dp),
            )

            // A static footer stating that regular accounts sign in here with the same phone and
            // password.
            Text(
                text = "Для авторазборок на Demoplace вход — обычной учёткой, теми же телефоном и паролем.",
                color = palette.inkSoft,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
