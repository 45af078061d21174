package ru.weltalio.app.features.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.theme.Theme

/** Подключение продавца: демо-компания и заявка на подключение. */
@Composable
internal fun MarketConnectScreen(container: AppContainer, onBack: () -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(palette.background)) {
        MarketHeader("Подключиться", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error.value?.let { ErrorBanner(it) }
            notice.value?.let { Text(it, color = palette.success, fontSize = 13.sp) }
            SectionTitle("Демо")
            Text("Компания с примерами товаров и сделок, чтобы посмотреть сервис изнутри.", color = palette.inkSoft, fontSize = 13.sp)
            PrimaryButton("Открыть демо", Modifier.fillMaxWidth(), enabled = !busy.value) {
                busy.value = true
                error.value = null
                scope.launch { marketStartDemo(container, uriHandler, error, busy) }
            }
            SectionTitle("Заявка на подключение")
            EditField("Имя", name.value) { name.value = it }
            EditField("Телефон", phone.value, keyboardType = KeyboardType.Phone) { phone.value = it }
            EditField("Email", email.value, keyboardType = KeyboardType.Email) { email.value = it }
            EditField("Комментарий", comment.value, singleLine = false) { comment.value = it }
            PrimaryButton("Отправить заявку", Modifier.fillMaxWidth(), enabled = !busy.value && phone.value.isNotBlank()) {
                busy.value = true
                error.value = null
                notice.value = null
                scope.launch { marketSendFeedback(container, name, phone, email, comment, notice, error, busy) }
            }
        }
    }
}
