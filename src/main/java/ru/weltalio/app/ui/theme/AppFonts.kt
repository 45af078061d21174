package ru.weltalio.app.ui.theme

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import ru.weltalio.app.R

/**
 * Шрифты: `Manrope` (основной) и `Lora` (заголовки).
 *
 * Используем **variable-шрифты** (`*_wght`): один файл покрывает весь диапазон весов, поэтому
 * bold-заголовки выглядят точно (а не синтетическим жиром одного «regular»). Веса задаются явно
 * для каждого доступного значения, чтобы Compose не подставлял свой «жирный».
 *
 * Файлы лежат в `res/font/`.
 */
@OptIn(ExperimentalTextApi::class)
object AppFonts {

    /** Основной шрифт — Manrope (веса 400–800). Ресурс: `manrope_wght`. */
    val Sans = FontFamily(
        Font(R.font.manrope_wght, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(R.font.manrope_wght, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
        Font(R.font.manrope_wght, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
        Font(R.font.manrope_wght, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
        Font(R.font.manrope_wght, FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
    )

    /**
     * Шрифт заголовков — Lora (serif) (веса 400/500/600/700, обычный; 400/600 italic).
     * Ресурсы: `lora_wght` (upright) и `lora_italic_wght` (italic).
     */
    val Serif = FontFamily(
        Font(R.font.lora_wght, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(R.font.lora_wght, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
        Font(R.font.lora_wght, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
        Font(R.font.lora_wght, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
        Font(R.font.lora_italic_wght, FontWeight.Normal, FontStyle.Italic, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(R.font.lora_italic_wght, FontWeight.SemiBold, FontStyle.Italic, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    )

    /** Те же семейства под именами, которыми их зовут экраны; `mono` — системный моноширинный. */
    val sans: FontFamily @JvmName("sansFamily") get() = Sans
    val serif: FontFamily @JvmName("serifFamily") get() = Serif
    val mono = FontFamily.Monospace
}
