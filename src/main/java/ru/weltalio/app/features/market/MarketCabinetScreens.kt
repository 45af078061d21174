/*
 * Shows a market cabinet: a home body plus profile, legal and access sub-screens, selected by a
 * route kept as an enum name string. On entry it loads the profile and then the legal info into
 * remembered state, which the body and the edit screens share. An edit screen passes back its
 * saved DTO, which replaces the held value, and then sets the route to HOME. Only the route
 * survives as saveable state.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme
import ru.weltalio.app.ui.theme.ThemePalette

@Composable
fun MarketCabinetScreen(container: AppContainer, onBack: () -> Unit, onExit: () -> Unit = {}) {
    val palette = Theme.palette
    // Kept as the enum name so rememberSaveable can store it; it must always hold a CabinetRoute
    // name, because it is parsed with enumValueOf.
    val route = rememberSaveable { mutableStateOf(CabinetRoute.HOME.name) }
    val profile = remember { mutableStateOf<MarketProfileDTO?>(null) }
    val legal = remember { mutableStateOf<LegalInfoDTO?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Loads the profile (reporting a failure as an error) and then the legal info (null on failure).
    LaunchedEffect(Unit) {
        // Awaited before the legal request, so legal info is requested only after this call
        // finishes, whether it succeeds or fails.
        runCatching { MarketApi.profile(container.apiClient) }
            .onSuccess { writeProfile(profile, it) }
            .onFailure { writeError(error, humanized(it)) }
        writeLegal(legal, runCatching { MarketParityApi.legalInfo(container.apiClient) }.getOrNull())
    }
    // Maps HOME to null, so PushPop gets no pushed sub-screen; for example, "LEGAL" gives
    // CabinetRoute.LEGAL.
    val activeRoute = enumValueOf<CabinetRoute>(readRoute(route)).takeIf { it != CabinetRoute.HOME }
    PushPop(
        target = activeRoute,
        pushed = { r ->
            when (r) {
                CabinetRoute.PROFILE -> MarketProfileEditScreen(
                    container = container,
                    dto = readProfile(profile),
                ) {
                    writeProfile(profile, it)
                    // "HOME" must match CabinetRoute.HOME.name so the parse above succeeds.
                    writeRoute(route, "HOME")
                }
                CabinetRoute.LEGAL -> MarketLegalScreen(
                    container = container,
                    dto = readLegal(legal),
                ) {
                    writeLegal(legal, it)
                    writeRoute(route, "HOME")
                }
                CabinetRoute.ACCESS -> MarketAccessScreen(container, onExit) { writeRoute(route, "HOME") }
                CabinetRoute.HOME -> {}
            }
        },
        onPop = { writeRoute(route, "HOME") },
    ) {
        // Gets the state holders themselves, so it can change the route and read profile, legal
        // and error.
        MarketCabinetMenu(
            palette = palette,
            onBack = onBack,
            screen = route,
            error = error,
            profile = profile,
            legal = legal,
        )
    }
}

/**
 * Each reader returns the holder's value at call time, so a read during composition follows later
 * writes.
 */
private fun readRoute(route: MutableState<String>): String = route.value

private fun readProfile(profile: MutableState<MarketProfileDTO?>): MarketProfileDTO? = profile.value

private fun readLegal(legal: MutableState<LegalInfoDTO?>): LegalInfoDTO? = legal.value

private fun readError(error: MutableState<String?>): String? = error.value

private fun writeProfile(profile: MutableState<MarketProfileDTO?>, value: MarketProfileDTO) {
    profile.value = value
}

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun writeLegal(legal: MutableState<LegalInfoDTO?>, value: LegalInfoDTO?) {
    legal.value = value
}

private fun writeRoute(route: MutableState<String>, value: String) {
    route.value = value
}

internal fun currentError(error: MutableState<String?>): String? = error.value

internal fun currentProfile(profile: MutableState<MarketProfileDTO?>): MarketProfileDTO? = profile.value

internal fun currentLegalInfo(legal: MutableState<LegalInfoDTO?>): LegalInfoDTO? = legal.value

/** [key] — имя [CabinetRoute], на который переходит кабинет. */
internal fun selectTab(screen: MutableState<String>, key: String) {
    screen.value = key
}

/** Шапка экранов маркета: «назад» и заголовок. */
@Composable
internal fun MarketHeader(title: String, onBack: () -> Unit) {
    val palette = Theme.palette
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = palette.ink)
        }
        Text(title, color = palette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Маленький индикатор загрузки внутри кнопки. */
@Composable
internal fun LoadingIndicatorBox(contentDescription: String) {
    CircularProgressIndicator(
        Modifier.size(18.dp).semantics { this.contentDescription = contentDescription },
        color = Theme.palette.accent,
        strokeWidth = 2.dp,
    )
}

private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")

/** Проверка реквизитов по типу лица; текст ошибки или null. */
internal fun validateLegal(
    kind: String, fullName: String, birthDate: String, passportSeries: String, passportNumber: String,
    passportIssuedBy: String, passportIssuedAt: String, divisionCode: String, registrationAddress: String,
    inn: String, ogrn: String, kpp: String,
): String? {
    fun digits(v: String, n: Int) = v.trim().length == n && v.trim().all(Char::isDigit)
    if (kind == "person" || kind == "ip") {
        if (fullName.isBlank()) return "Укажите ФИО"
        if (birthDate.isNotBlank() && !DATE.matches(birthDate.trim())) return "Дата рождения — в виде ГГГГ-ММ-ДД"
        if (passportIssuedAt.isNotBlank() && !DATE.matches(passportIssuedAt.trim())) return "Дата выдачи — в виде ГГГГ-ММ-ДД"
        if (passportSeries.isNotBlank() && !digits(passportSeries, 4)) return "Серия паспорта — 4 цифры"
        if (passportNumber.isNotBlank() && !digits(passportNumber, 6)) return "Номер паспорта — 6 цифр"
    }
    if (kind == "ip" && !digits(inn, 12)) return "ИНН ИП — 12 цифр"
    if (kind == "company" && !digits(inn, 10)) return "ИНН юрлица — 10 цифр"
    if (kind == "ip" && !digits(ogrn, 15)) return "ОГРНИП — 15 цифр"
    if (kind == "company" && !digits(ogrn, 13)) return "ОГРН — 13 цифр"
    if (kind == "company" && !digits(kpp, 9)) return "КПП — 9 цифр"
    return null
}

private fun writePassword(password: MutableState<String>, value: String) {
    password.value = value
}

private fun writeConfirm(confirm: MutableState<String>, value: String) {
    confirm.value = value
}

/**
 * Holds no state of its own. checked comes from the caller and onCheckedChange only reports the
 * requested value, so the switch moves only when the caller updates its state, for example through
 * a Boolean state setter.
 */
@Composable
internal fun ToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {

    val palette = Theme.palette

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // weight(1f) gives the label all the width the Switch leaves, which pushes the switch to
        // the row's end.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = palette.ink,
            fontSize = 14.sp
        )

        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * The fields are remembered per composition, so the dialog starts with empty fields each time it
 * enters composition. The scope is cancelled when the dialog leaves composition, which also
 * cancels a running delete.
 */
@Composable
internal fun MarketDeleteAccountDialog(container: AppContainer, onDismiss: () -> Unit, onDeleted: () -> Unit) {
    val palette = Theme.palette

    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // The confirm button is enabled only while no delete is running, the password is not blank and
    // confirm equals exactly УДАЛИТЬ. Case and spaces count, so "удалить" or "УДАЛИТЬ " keep it
    // disabled. On click, deleting is set before launching, which disables the button at once so a
    // second tap cannot start another call.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    writeDeleting(deleting, true)
                    error.value = null
                    scope.launch { doDeleteAccount(container, readPassword(password), readConfirm(confirm), error, deleting, onDeleted) }
                },
                enabled = !readDeleting(deleting) && readPassword(password).isNotBlank() && readConfirm(confirm) == "УДАЛИТЬ",
            ) {
                Text("Удалить", color = palette.danger)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена", color = palette.inkSoft)
            }
        },
        title = {
            Text("Удалить аккаунт", color = palette.ink)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Аккаунт и доступ к маркету пропадут навсегда. Восстановить их нельзя. Введите пароль и слово УДАЛИТЬ.",
                    color = palette.inkSoft,
                    fontSize = 13.sp,
                )

                // The error line is shown only while error holds a message.
                readDeleteError(error)?.let {
                    Text(it, color = palette.danger, fontSize = 13.sp)
                }

                EditField(
                    label = "Пароль",
                    value = readPassword(password),
                    onValueChange = { writePassword(password, it) },
                    keyboardType = KeyboardType.Password,
                )

                EditField(
                    label = "Слово УДАЛИТЬ",
                    value = readConfirm(confirm),
                    onValueChange = { writeConfirm(confirm, it) },
                )
            }
        },
        containerColor = palette.surface,
    )
}

internal fun readPassword(password: MutableState<String>): String = password.value

private fun readConfirm(confirm: MutableState<String>): String = confirm.value

private fun readDeleting(deleting: MutableState<Boolean>): Boolean = deleting.value

internal fun writeDeleting(deleting: MutableState<Boolean>, value: Boolean) {
    deleting.value = value
}

private fun readDeleteError(error: MutableState<String?>): String? = error.value

/**
 * Takes the field values as plain strings captured at click time, so edits made while the request
 * runs do not change what is sent.
 */
private suspend fun doDeleteAccount(
    container: AppContainer,
    password: String,
    confirm: String,
    error: MutableState<String?>,
    deleting: MutableState<Boolean>,
    onDeleted: () -> Unit,
) {
    // Успех → onDeleted(); отказ → текст ошибки и кнопка снова активна.
    try {
        MarketParityApi.deleteMarketAccount(container.apiClient, password)
        onDeleted()
    } catch (e: Exception) {
        error.value = e.humanized()
    }
    // Reset on both outcomes; after a failure this re-enables the button with the fields still
    // filled, and on success it runs after onDeleted.
    deleting.value = false
}

/*
 * Draws the market cabinet menu: a fixed header with a back action, then a scrolling list with an
 * optional error banner and three cards whose subtitles come from the profile and legal-info
 * states. The menu only reads the error, profile and legal states and writes nothing except
 * through selectTab. Each card's button passes a fixed key ("PROFILE", "LEGAL", "ACCESS") to
 * selectTab along with the shared screen state. CabinetRow is a stateless card that takes its
 * colors from Theme.palette, not from the palette given to the menu.
 */
// Cabinet menu content of MarketCabinetScreen: profile, legal and access rows.
@Composable
internal fun MarketCabinetMenu(
    palette: ThemePalette,
    onBack: () -> Unit,
    screen: MutableState<String>,
    error: MutableState<String?>,
    profile: MutableState<MarketProfileDTO?>,
    legal: MutableState<LegalInfoDTO?>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
    ) {
        MarketHeader("Кабинет", onBack)
        // Only this inner column scrolls, so the header stays pinned above the cards.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The banner is drawn only while the error state holds a non-null message.
            currentError(error)?.let { ErrorBanner(it) }

            // A missing or blank display name falls back to the hint text, so a name of "  " shows
            // "Имя, город, контакты".
            val profileSubtitle = currentProfile(profile)?.displayName?.takeIf { it.isNotBlank() }
                ?: "Имя, город, контакты"
            CabinetRow("Профиль", profileSubtitle, onClick = { selectTab(screen, "PROFILE") })

            // No legal info gives "Не заполнены", info with isFilled true shows its kind label,
            // and info with isFilled false or null gives "Заполнены частично".
            val legalSubtitle = if (currentLegalInfo(legal) == null) {
                "Не заполнены"
            } else if (currentLegalInfo(legal)?.isFilled == true) {
                // The non-null assertion relies on the isFilled check having passed just above.
                MarketParityLabels.legalKind(currentLegalInfo(legal)!!.kind)
            } else {
                "Заполнены частично"
            }
            CabinetRow("Реквизиты", legalSubtitle, onClick = { selectTab(screen, "LEGAL") })

            CabinetRow("Доступ", "Пароль и номер телефона", onClick = { selectTab(screen, "ACCESS") })

            Text(
                "Реквизиты видит только вторая сторона заказа — продавец или покупатель, с которым у вас есть сделка.",
                color = palette.inkSoft,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun CabinetRow(title: String, subtitle: String, onClick: () -> Unit) {
    val palette = Theme.palette
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassCard()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(title, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = palette.inkSoft, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // Only this button triggers onClick, because the card itself has no click modifier.
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Открыть", color = palette.brick, fontWeight = FontWeight.SemiBold)
        }
    }
}

/*
 * Provides an edit form for the user's market profile. It seeds local state once from an optional
 * DTO, lets the user edit contact fields and storefront-visibility toggles, and sends them through
 * saveMarketProfile when Save is pressed. The state lives only in this composition. The save
 * coroutine reads it, passes the returned profile to onSave on success, and shows the error
 * message in a banner on failure. The header callback also calls onSave, but with
 * the untouched input DTO.
 */
@Composable
internal fun MarketProfileEditScreen(
  container: AppContainer,
  dto: MarketProfileDTO?,
  onSave: (MarketProfileDTO) -> Unit,
) {
  val palette = Theme.palette
  val scope = rememberCoroutineScope()

  // remember has no key, so these fields take their values from dto only once; a later dto passed
  // in does not reset them. A null dto or null field starts as an empty string.
  val publicName = remember { mutableStateOf(dto?.publicName.orEmpty()) }
  val city = remember { mutableStateOf(dto?.city.orEmpty()) }
  val phone = remember { mutableStateOf(dto?.phone.orEmpty()) }
  val email = remember { mutableStateOf(dto?.email.orEmpty()) }
  val telegram = remember { mutableStateOf(dto?.telegram.orEmpty()) }
  val whatsapp = remember { mutableStateOf(dto?.whatsapp.orEmpty()) }

  // Comparing with true turns both a null dto and a null flag into false.
  val showPhone = remember { mutableStateOf(dto?.showPhone == true) }
  val showEmail = remember { mutableStateOf(dto?.showEmail == true) }
  val showTelegram = remember { mutableStateOf(dto?.showTelegram == true) }
  val showWhatsapp = remember { mutableStateOf(dto?.showWhatsapp == true) }

  val busy = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(palette.background),
  ) {
    // Passes the original dto, or a default MarketProfileDTO when it is null, so unsaved edits are
    // dropped on this path.
    MarketHeader("Профиль", { onSave(dto ?: MarketProfileDTO()) })

    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // The banner only appears after a failed save and is cleared when the next attempt starts.
      if(error.value != null) {
        ErrorBanner(error.value!!)
      }

      EditField(
        label = "Публичное имя",
        value = publicName.value,
        onValueChange = { publicName.value = it },
      )
      EditField(
        label = "Город",
        value = city.value,
        onValueChange = { city.value = it },
      )
      EditField(
        label = "Телефон",
        value = phone.value,
        keyboardType = KeyboardType.Phone,
        onValueChange = { phone.value = it },
      )
      EditField(
        label = "Email",
        value = email.value,
        keyboardType = KeyboardType.Email,
        onValueChange = { email.value = it },
      )
      EditField(
        label = "Telegram",
        value = telegram.value,
        onValueChange = { telegram.value = it },
      )
      EditField(
        label = "WhatsApp",
        value = whatsapp.value,
        onValueChange = { whatsapp.value = it },
      )

      Text("Что видно на витрине", color = palette.inkSoft, fontSize = 12.sp)
      ToggleRow("Показывать телефон", showPhone.value) { showPhone.value = it }
      ToggleRow("Показывать email", showEmail.value) { showEmail.value = it }
      ToggleRow("Показывать Telegram", showTelegram.value) { showTelegram.value = it }
      ToggleRow("Показывать WhatsApp", showWhatsapp.value) { showWhatsapp.value = it }

      TextButton(
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        onClick = {
          if(busy.value) return@TextButton
          busy.value = true
          error.value = null
          scope.launch {
            saveMarketProfile(
              publicName, city, phone, email, telegram, whatsapp,
              showPhone, showEmail, showTelegram, showWhatsapp,
              container, onSave, error, busy,
            )
          }
        },
      ) {
        // While busy, a loading indicator replaces the button label.
        if(busy.value) {
          LoadingIndicatorBox(contentDescription = "Сохранение профиля")
        } else {
          Text("Сохранить", color = palette.accent, fontWeight = FontWeight.SemiBold)
        }
      }
    }
  }
}

/*
 * Builds a Compose form for editing a party's legal details as a private person, an ИП or a
 * company, seeded from an optional LegalInfoDTO. The segment switch chooses which fields are
 * shown, but every field's text stays in its own remembered state whatever the kind. Save first
 * runs validateLegal, then calls MarketParityApi.saveLegalInfo in a coroutine from the composition's
 * scope. On success it hands an updated copy of the DTO to onBack, while the header's back action
 * returns the original DTO unchanged.
 */
/** Реквизиты. Тип лица — переключатель сегментами. */
@Composable
internal fun MarketLegalScreen(container: AppContainer, dto: LegalInfoDTO?, onBack: (LegalInfoDTO?) -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    // The state is seeded only on first composition, because remember has no keys, so a later dto
    // passed in does not reset the fields; with no dto the kind starts as "person", one of the
    // three keys given to SegmentBar below.
    val kind = remember { mutableStateOf(dto?.kind ?: "person") }
    val fullName = remember { mutableStateOf(dto?.fullName.orEmpty()) }
    val birthDate = remember { mutableStateOf(dto?.birthDate.orEmpty()) }
    val passportSeries = remember { mutableStateOf(dto?.passportSeries.orEmpty()) }
    val passportNumber = remember { mutableStateOf(dto?.passportNumber.orEmpty()) }
    val passportIssuedBy = remember { mutableStateOf(dto?.passportIssuedBy.orEmpty()) }
    val passportIssuedAt = remember { mutableStateOf(dto?.passportIssuedAt.orEmpty()) }
    val divisionCode = remember { mutableStateOf(dto?.passportDivisionCode.orEmpty()) }
    val registrationAddress = remember { mutableStateOf(dto?.registrationAddress.orEmpty()) }
    val legalNameCompany = remember { mutableStateOf(dto?.legalName.orEmpty()) }
    val innField = remember { mutableStateOf(dto?.inn.orEmpty()) }
    val ogrn = remember { mutableStateOf(dto?.ogrn.orEmpty()) }
    val kpp = remember { mutableStateOf(dto?.kpp.orEmpty()) }
    val legalAddress = remember { mutableStateOf(dto?.legalAddress.orEmpty()) }
    val bankName = remember { mutableStateOf(dto?.bankName.orEmpty()) }
    val bankAccount = remember { mutableStateOf(dto?.bankAccount.orEmpty()) }
    val bankBik = remember { mutableStateOf(dto?.bankBik.orEmpty()) }
    // A missing dto or a null flag both start as true, so details are shown to the other side
    // unless the user turns it off.
    val sharedWithSellers = remember { mutableStateOf(dto?.sharedWithSellers ?: true) }
    // While true, the save button is disabled and shows an ellipsis, which stops a second request
    // from starting before the first finishes.
    val busy = remember { mutableStateOf(false) }
    // This holds either the validation message or the failure message from the save call; it is
    // cleared only by the next click.
    val error = remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(palette.background),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Backing out passes the DTO received on entry, so unsaved edits are dropped.
        MarketHeader(
            "Реквизиты",
            onBack = { onBack(dto) },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
        ) {
            // The banner appears only while a message is set.
            error.value?.let { ErrorBanner(it) }
            // Choosing a segment changes only kind; text typed into fields that become hidden
            // stays in state and is still sent on save.
            SegmentBar(
                listOf("person" to "Физлицо", "ip" to "ИП", "company" to "Юрлицо"),
                kind.value, { kind.value = it }, brick = palette.brick,
            )
            // An ИП sees this personal and passport block and the business block below, while a
            // company sees only the business block.
            if (kind.value == "person" || kind.value == "ip") {
                EditField("ФИО", fullName.value, onValueChange = { fullName.value = it })
                EditField("Дата рождения (ГГГГ-ММ-ДД)", birthDate.value, onValueChange = { birthDate.value = it })
                EditField("Серия паспорта", passportSeries.value, keyboardType = KeyboardType.Number, onValueChange = { passportSeries.value = it })
                EditField("Номер паспорта", passportNumber.value, keyboardType = KeyboardType.Number, onValueChange = { passportNumber.value = it })
                EditField("Кем выдан", passportIssuedBy.value, singleLine = false, onValueChange = { passportIssuedBy.value = it })
                // Both date labels ask for year-month-day, but the field does not enforce it; any
                // checking is left to validateLegal.
                EditField("Дата выдачи (ГГГГ-ММ-ДД)", passportIssuedAt.value, onValueChange = { passportIssuedAt.value = it })
                EditField("Код подразделения", divisionCode.value, onValueChange = { divisionCode.value = it })
                EditField("Адрес регистрации", registrationAddress.value, singleLine = false, onValueChange = { registrationAddress.value = it })
            }
            if (kind.value == "ip" || kind.value == "company") {
                // The label follows the kind, but both labels edit the same legalNameCompany
                // state.
                EditField(
                    if (kind.value == "ip") "Наименование ИП" else "Наименование юрлица",
                    legalNameCompany.value, singleLine = false, onValueChange = { legalNameCompany.value = it },
                )
                EditField("ИНН", innField.value, keyboardType = KeyboardType.Number, onValueChange = { innField.value = it })
                // The ОГРН and ОГРНИП labels edit the same ogrn state, so switching between ИП and
                // company keeps the typed number.
                EditField(if (kind.value == "ip") "ОГРНИП" else "ОГРН", ogrn.value, keyboardType = KeyboardType.Number, onValueChange = { ogrn.value = it })
                // КПП is shown only for a company, though its value is still sent for other kinds.
                if (kind.value == "company") EditField("КПП", kpp.value, keyboardType = KeyboardType.Number, onValueChange = { kpp.value = it })
                EditField("Юридический адрес", legalAddress.value, singleLine = false, onValueChange = { legalAddress.value = it })
                EditField("Банк", bankName.value, onValueChange = { bankName.value = it })
                EditField("Расчётный счёт", bankAccount.value, keyboardType = KeyboardType.Number, onValueChange = { bankAccount.value = it })
                EditField("БИК", bankBik.value, keyboardType = KeyboardType.Number, onValueChange = { bankBik.value = it })
            }
            ToggleRow(
                "Показывать стороне заказа",
                checked = sharedWithSellers.value,
                onCheckedChange = { sharedWithSellers.value = it },
            )
            Text(
                "Выключите — реквизиты не увидит никто, включая продавца по вашей сделке. Оформить документы он тогда не сможет.",
                color = palette.inkSoft, fontSize = 12.sp,
            )
            // The click checks first and sends second; validateLegal gets its arguments by
            // position, so their order must match its parameters. A non-null result is shown in
            // the banner and ends the handler before busy is set.
            TextButton(
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    error.value = validateLegal(
                        kind.value, fullName.value, birthDate.value, passportSeries.value, passportNumber.value,
                        passportIssuedBy.value, passportIssuedAt.value, divisionCode.value, registrationAddress.value,
                        innField.value, ogrn.value, kpp.value,
                    )
                    if (error.value != null) return@TextButton
                    busy.value = true
                    error.value = null
                    val isCompany = kind.value == "company"
                    scope.launch {
                        // runCatching turns any exception from saveLegalInfo into the onFailure
                        // branch, so a failed call leaves the user on this form.
                        runCatching {
                            // Blank or whitespace-only fields are sent as null, except that for a
                            // company the name, ИНН, ОГРН, КПП and legal address are sent as
                            // trimmed strings even when empty. For example, "  " in the ИНН field
                            // becomes null for a person but "" for a company. isCompany is read
                            // once in the click handler.
                            fun text(v: String) = v.trim().ifEmpty { null } ?: JSONObject.NULL
                            fun companyText(v: String): Any = if (isCompany) v.trim() else text(v)
                            MarketParityApi.saveLegalInfo(
                                container.apiClient,
                                JSONObject()
                                    .put("kind", kind.value)
                                    .put("full_name", text(fullName.value))
                                    .put("birth_date", text(birthDate.value))
                                    .put("passport_series", text(passportSeries.value))
                                    .put("passport_number", text(passportNumber.value))
                                    .put("passport_issued_by", text(passportIssuedBy.value))
                                    .put("passport_issued_at", text(passportIssuedAt.value))
                                    .put("passport_division_code", text(divisionCode.value))
                                    .put("registration_address", text(registrationAddress.value))
                                    .put("legal_name", companyText(legalNameCompany.value))
                                    .put("inn", companyText(innField.value))
                                    .put("ogrn", companyText(ogrn.value))
                                    .put("kpp", companyText(kpp.value))
                                    .put("legal_address", companyText(legalAddress.value))
                                    .put("bank_name", text(bankName.value))
                                    .put("bank_account", text(bankAccount.value))
                                    .put("bank_bik", text(bankBik.value))
                                    .put("shared_with_sellers", sharedWithSellers.value),
                            )
                        }.onSuccess {
                            // When dto is null, the server's reply to the save goes to onBack. Otherwise
                            // the copy holds trimmed text with no blank-to-null step, so an empty
                            // field becomes "" here, even where the request sent null.
                            onBack(
                                dto?.copy(
                                    kind = kind.value, fullName = fullName.value.trim(), birthDate = birthDate.value.trim(),
                                    passportSeries = passportSeries.value.trim(), passportNumber = passportNumber.value.trim(),
                                    passportIssuedBy = passportIssuedBy.value.trim(), passportIssuedAt = passportIssuedAt.value.trim(),
                                    passportDivisionCode = divisionCode.value.trim(), registrationAddress = registrationAddress.value.trim(),
                                    legalName = legalNameCompany.value.trim(), inn = innField.value.trim(), ogrn = ogrn.value.trim(),
                                    kpp = kpp.value.trim(), legalAddress = legalAddress.value.trim(),
                                    bankName = bankName.value.trim(), bankAccount = bankAccount.value.trim(), bankBik = bankBik.value.trim(),
                                    sharedWithSellers = sharedWithSellers.value,
                                ) ?: it,
                            )
                        }.onFailure { error.value = it.message }
                        // This runs after either outcome, including after onBack on success. If
                        // the exception had no message, error stays null and busy simply returns
                        // to false with no banner shown.
                        busy.value = false
                    }
                },
            ) { Text(if (busy.value) "…" else "Сохранить", color = palette.brick, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/*
 * Renders a scrollable account-access screen with three actions: changing the password, requesting
 * a phone-number change, and deleting the account. On first composition it loads any existing
 * phone-change request. The phone section then shows either a pending request with a withdraw
 * button or the request form. Each action launches a coroutine on the composition scope and calls
 * MarketParityApi with container.apiClient. Results are reported through the shared successMessage
 * and errorMessage state. Deletion is handed to MarketDeleteAccountDialog, whose success callback
 * closes the dialog before calling onAccountDeleted.
 */
// The access screen, which lets a user change the password or phone number and delete the account.
@Composable
internal fun MarketAccessScreen(container: AppContainer, onAccountDeleted: () -> Unit, onBack: () -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val newPhone = remember { mutableStateOf("") }
    val phonePassword = remember { mutableStateOf("") }
    // Holds the last known phone-change request; null covers no request, a failed load, or a
    // withdrawn request, and all of these show the form.
    val request = remember { mutableStateOf<PhoneChangeDTO?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // One flag shared by the password and phone submit buttons, so while either call is running
    // both are disabled and a repeated tap cannot send a second request.
    val busy = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Runs once per entry into composition; getOrNull turns a failed load into null, so no
        // error banner appears and the user simply sees the request form.
        request.value = runCatching { MarketParityApi.phoneChangeRequest(container.apiClient) }.getOrNull()
    }

    Column(Modifier.fillMaxSize().background(palette.background)) {
        MarketHeader("Доступ", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Both message slots are shared by every section, so the latest action's outcome
            // replaces whatever an earlier action reported.
            errorMessage.value?.let { ErrorBanner(it) }
            successMessage.value?.let { Text(it, color = palette.success, fontSize = 13.sp) }

            Text("Смена пароля", color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            EditField("Текущий пароль", currentPassword.value, keyboardType = KeyboardType.Password) {
                currentPassword.value = it
            }
            EditField("Новый пароль", newPassword.value, keyboardType = KeyboardType.Password) {
                newPassword.value = it
            }
            TextButton(
                onClick = {
                    scope.launch {
                        busy.value = true
                        errorMessage.value = null
                        successMessage.value = null
                        // Clearing the fields and setting the success text happen only if
                        // changePassword returns without throwing; on failure the typed passwords
                        // stay so the user can correct them.
                        runCatching {
                            MarketParityApi.changePassword(container.apiClient, currentPassword.value, newPassword.value)
                            currentPassword.value = ""
                            newPassword.value = ""
                            successMessage.value = "Пароль изменён"
                        }.onFailure { errorMessage.value = it.localizedMessage }
                        // Placed after runCatching rather than inside it so the buttons are
                        // re-enabled on both success and failure.
                        busy.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && currentPassword.value.isNotBlank() && newPassword.value.length >= 6,
            ) {
                Text("Сменить пароль", color = palette.brick, fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(8.dp))
            Text("Номер телефона", color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Only the exact status "pending" selects the withdraw view; any other status, or no
            // request at all, falls to the form branch.
            val pending = request.value?.takeIf { it.status == "pending" }
            if (pending != null) {
                Text(
                    "Заявка на ${pending.newPhone} — ${MarketParityLabels.phoneChangeStatus(pending.status)}. " +
                        "Номер меняет оператор сервиса.",
                        color = palette.inkSoft,
                    fontSize = 13.sp,
                )
                TextButton(
                    onClick = {
                        scope.launch {
                            runCatching {
                                MarketParityApi.cancelPhoneChange(container.apiClient)
                                // Dropping the request after a successful cancel makes the next
                                // recomposition switch this section back to the form.
                                request.value = null
                                successMessage.value = "Заявка отозвана"
                            }.onFailure { errorMessage.value = it.localizedMessage }
                        }
                    },
                ) {
                    Text("Отозвать заявку", color = palette.danger)
                }
            } else {
                // A rejected request leaves the form available and adds a note. The reason is
                // appended only when non-blank: an empty reason gives the base text alone, while
                // the reason "X" gives the base text followed by ": X".
                request.value?.takeIf { it.status == "rejected" }?.let {
                    Text(
                        "Прошлая заявка отклонена" + (it.rejectReason.takeIf(String::isNotBlank)?.let { reason -> ": $reason" }.orEmpty()),
                        color = palette.inkSoft,
                        fontSize = 12.sp,
                    )
                }
                EditField("Новый номер", newPhone.value, keyboardType = KeyboardType.Phone) {
                    newPhone.value = it
                }
                EditField("Пароль", phonePassword.value, keyboardType = KeyboardType.Password) {
                    phonePassword.value = it
                }
                TextButton(
                    onClick = {
                        scope.launch {
                            busy.value = true
                            errorMessage.value = null
                            successMessage.value = null
                            runCatching {
                                // The server's reply replaces request. If that reply has status
                                // "pending", the section switches to the withdraw view. Only the
                                // password field is cleared; the typed number stays in newPhone.
                                MarketParityApi.submitPhoneChange(container.apiClient, newPhone.value.trim(), phonePassword.value)
                                request.value = MarketParityApi.phoneChangeRequest(container.apiClient)
                                phonePassword.value = ""
                                successMessage.value = "Заявка на смену номера отправлена оператору"
                            }.onFailure { errorMessage.value = it.localizedMessage }
                            busy.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && newPhone.value.isNotBlank() && phonePassword.value.isNotBlank(),
                ) {
                    Text("Подать заявку", color = palette.brick, fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(Modifier.height(16.dp))
            // This button only raises the dialog flag; nothing is sent to the server until the
            // dialog itself acts.
            TextButton(
                onClick = { showDeleteDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Удалить аккаунт", color = palette.danger, fontWeight = FontWeight.SemiBold)
            }
            Text(
                "Удаление доступно только тем, кто зарегистрировался сам. Учётные записи сотрудников " +
                    "заводит и удаляет компания.",
                color = palette.inkSoft,
                fontSize = 12.sp,
            )
        }
    }

    // The dialog is composed after the outer Column, so it appears above the screen whenever the
    // flag is set. Dismissing it only clears the flag.
    if (showDeleteDialog.value) {
        MarketDeleteAccountDialog(
            container = container,
            onDismiss = { showDeleteDialog.value = false },
            onDeleted = {
                showDeleteDialog.value = false
                onAccountDeleted()
            },
        )
    }
}
