/*
 * Renders one row of a lazily indexed donors list and starts a page load when the row is near the
 * end of the loaded list. The constructor captures the source list of rows, the shared Compose
 * state holders for search, status, items, paging flags, page and count, and a cache keyed by
 * status. The load effect receives all of these unchanged. Each composition either skips the row
 * or may launch DonorsTabLoadEffect, then draws a DonorCard whose click runs DonorsTabOpenAction.
 */
package ru.weltalio.app.features.donors;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.EffectsKt;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

import ru.weltalio.app.AppContainer;

/** Item content of the donors list: loads the next page near the end and shows a DonorCard. */
public final class DonorsTabItemsIndexed3 implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * Supplies the donor shown at each index. The load trigger does not use it and reads only the
     * current size of itemsDelegate.
     */
    private final List<DonorList> items;
    private final AppContainer container;
    private final MutableState<String> searchDelegate;
    private final MutableState<DonorListStatus> statusDelegate;
    private final Map<DonorListStatus, CachedDonorList> listCache;
    private final MutableState<Integer> openedDonorIdDelegate;
    private final MutableState<List<DonorList>> itemsDelegate;
    private final MutableState<Boolean> hasMoreDelegate;
    private final MutableState<Boolean> isLoadingDelegate;
    private final MutableState<Boolean> isLoadingMoreDelegate;
    private final MutableIntState pageDelegate;
    private final MutableIntState countDelegate;

    public DonorsTabItemsIndexed3(
            List<DonorList> items,
            AppContainer container,
            MutableState<String> searchDelegate,
            MutableState<DonorListStatus> statusDelegate,
            Map<DonorListStatus, CachedDonorList> listCache,
            MutableState<Integer> openedDonorIdDelegate,
            MutableState<List<DonorList>> itemsDelegate,
            MutableState<Boolean> hasMoreDelegate,
            MutableState<Boolean> isLoadingDelegate,
            MutableState<Boolean> isLoadingMoreDelegate,
            MutableIntState pageDelegate,
            MutableIntState countDelegate) {
        this.items = items;
        this.container = container;
        this.searchDelegate = searchDelegate;
        this.statusDelegate = statusDelegate;
        this.listCache = listCache;
        this.openedDonorIdDelegate = openedDonorIdDelegate;
        this.itemsDelegate = itemsDelegate;
        this.hasMoreDelegate = hasMoreDelegate;
        this.isLoadingDelegate = isLoadingDelegate;
        this.isLoadingMoreDelegate = isLoadingMoreDelegate;
        this.pageDelegate = pageDelegate;
        this.countDelegate = countDelegate;
    }

    @Override
    public Unit invoke(LazyItemScope itemsIndexed, Integer index, Composer composer, Integer p2) {
        // Unboxes both ints for the primitive overload and returns Unit.
        invoke(itemsIndexed, index.intValue(), composer, p2.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope itemsIndexed, int index, Composer composer, int p2) {
        int changed = p2;
        ComposerKt.sourceInformation(composer, "C214@10657L26:LazyDsl.kt#428nma");
        // When the caller gives no change info for the scope (bits 6 unset), it is checked here
        // and recorded as 4 if changed or 2 if the same. The index uses bits 48 in the same way,
        // with 32 and 16.
        if ((p2 & 6) == 0) {
            changed = p2 | (composer.changed(itemsIndexed) ? 4 : 2);
        }
        if ((p2 & 48) == 0) {
            changed |= composer.changed(index) ? 32 : 16;
        }
        // Mask 147 keeps bits 1, 2, 16 and 128. Any result other than 146 (scope 2, index 16, bit
        // 128 set, bit 1 clear) counts as a parameter change. If shouldExecute still returns
        // false, the whole group for the row is skipped.
        if (!composer.shouldExecute((changed & 147) != 146, changed & 1)) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1091073711, changed, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)");
        }
        // The index must be within items, or List.get throws.
        DonorList donor = items.get(index);
        composer.startReplaceGroup(-635681982);
        ComposerKt.sourceInformation(composer, "CP(1)*481@20986L28,481@20932L82:Donors.kt#ph7424");
        // Near the end of the list: load the next page
        if (index >= itemsDelegate.getValue().size() - 8) {
            // With 30 loaded items the threshold is 22, so rows 22 to 29 qualify. With fewer than
            // 8 items the threshold is negative, so every row qualifies.
            composer.startReplaceGroup(-635657431);
            ComposerKt.sourceInformation(composer, "479@20867L14,479@20833L48");
            Integer size = itemsDelegate.getValue().size();
            Integer index0 = index;
            ComposerKt.sourceInformationMarkerStart(composer, -574692449, "CC(remember):Donors.kt#9igjgp");
            // The effect block is rebuilt only when the container or cache instance changes, when
            // the search or status holder changes, or on first composition when nothing is
            // remembered yet.
            boolean invalid = composer.changedInstance(container) | composer.changed(searchDelegate)
                    | composer.changed(statusDelegate) | composer.changedInstance(listCache);
            Object loadEffect = composer.rememberedValue();
            if (invalid || loadEffect == Composer.Companion.getEmpty()) {
                loadEffect = new DonorsTabLoadEffect(container, listCache, hasMoreDelegate, isLoadingDelegate,
                        isLoadingMoreDelegate, pageDelegate, searchDelegate, statusDelegate, itemsDelegate,
                        countDelegate, null);
                composer.updateRememberedValue(loadEffect);
            }
            Function2 loadBlock = (Function2) loadEffect;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // LaunchedEffect restarts only when size or index changes, not when a new block is
            // remembered. Passing changed & 112 forwards the change bits of the index to the
            // matching key slot.
            EffectsKt.LaunchedEffect(size, index0, loadBlock, composer, changed & 112);
        } else {
            composer.startReplaceGroup(-656298223);
        }
        composer.endReplaceGroup();
        // True when this donor is the one currently opened.
        boolean isOpened = Intrinsics.areEqual(openedDonorIdDelegate.getValue(), donor.getId());
        ComposerKt.sourceInformationMarkerStart(composer, -574688627, "CC(remember):Donors.kt#9igjgp");
        // The click action is recreated when the opened-id holder or the donor changes, so it acts
        // on the donor this row now shows.
        boolean invalid = composer.changed(openedDonorIdDelegate) | composer.changed(donor);
        Object openAction = composer.rememberedValue();
        if (invalid || openAction == Composer.Companion.getEmpty()) {
            openAction = new DonorsTabOpenAction(donor, openedDonorIdDelegate);
            composer.updateRememberedValue(openAction);
        }
        Function0 onClick = (Function0) openAction;
        ComposerKt.sourceInformationMarkerEnd(composer);
        // Passing 0 as the change flags gives DonorCard no precomputed change info.
        DonorsKt.DonorCard(donor, isOpened, onClick, composer, 0, 0);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
