/*
 * Renders one row of a lazy list: for a row index it takes the pair at that position in items and
 * passes the pair's string and transfer list to DocMonthCard, together with a remembered content
 * lambda built from onOpen. The lazy list calls invoke with a scope, an index, a composer and
 * change flags. The method records which arguments changed and skips the row's content when none
 * did.
 */
package ru.weltalio.app.features.documents

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class TransfersItemsContent(
    private val items: List<Pair<String, List<TransferDTO>>>,
    private val onOpen: Function1<ru.weltalio.app.features.documents.TransferDTO, Unit>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Bit flags telling which arguments changed since the last composition
        var dirty = changed
        // A zero field in changed means the caller did not know whether the argument changed, so
        // the composer is asked. Scope is marked 4 if changed and 2 if not, and index is marked 32
        // if changed and 16 if not.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the masked bits equal 146. For example, scope unchanged (2) plus index
        // unchanged (16) plus bit 128 gives 146, and the row goes to skipToGroupEnd.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // An index outside items throws before any group is started.
            val pair = items[index]
            composer.startReplaceGroup(454593382)
            sourceInformation(composer, "C*367@15334L633,367@15310L657:DocumentsScreens.kt#d5tunl")
            DocMonthCard(
                pair.component1(),
                pair.component2(),
                rememberComposableLambda(2019514499, true, transfersMonthContent(onOpen), composer, 54),
                composer,
                384
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }

}
