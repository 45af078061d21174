/*
 * Provides an edit form for the user's market profile. It seeds local state once from an optional
 * DTO, lets the user edit contact fields and storefront-visibility toggles, and sends them through
 * saveMarketProfile when Save is pressed. The state lives only in this composition. The save
 * coroutine reads it, passes the returned profile to onSave on success, and shows the error
 * message in a banner on failure. The header callback also calls onSave, but with
 * the untouched input DTO.
 */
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.theme.Theme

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
