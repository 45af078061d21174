package ru.weltalio.app.features.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.theme.Theme

/** Заголовок раздела документа над карточкой. */
@Composable
fun DocSectionTitle(text: String) = SectionTitle(text)

/** Разделитель строк карточки с отступом слева [leading] dp. */
@Composable
fun DocDivider(leading: Int) {
    Box(Modifier.fillMaxWidth().padding(start = leading.dp).height(1.dp).background(Theme.palette.border))
}
