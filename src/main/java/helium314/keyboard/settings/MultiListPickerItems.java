/*
 * Stores its items, selection state and content, and on invoke adds one lazy-list row per item,
 * each drawn by pickerItem from those same three values. classId is only stored.
 */
package helium314.keyboard.settings;

import androidx.compose.foundation.lazy.LazyListScope;
import androidx.compose.runtime.MutableState;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/**
 * Lambda body for classId 21: builds a multi-choice list in a LazyListScope, one row per item
 * drawn by content; tapping a row adds its item to selected or takes it out.
 */
public final class MultiListPickerItems implements Function1 {
    public final int classId;
    public final List items;
    public final MutableState selected;
    public final Function3 content;

    public MultiListPickerItems(List items, MutableState selected, Function3 content, int classId) {
        this.classId = classId;
        this.items = items;
        this.selected = selected;
        this.content = content;
    }

    @Override
    public final Object invoke(Object scope) {
        // No keys and one content type for every row.
        ((LazyListScope) scope).items(this.items.size(), null, index -> null, ComposeKt.pickerItem(this.items, this.selected, this.content));
        // Function1 must return an object, and a Kotlin lambda with no result returns Unit.
        return Unit.INSTANCE;
    }
}
