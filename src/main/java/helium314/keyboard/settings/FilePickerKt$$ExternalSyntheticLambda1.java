package helium314.keyboard.settings;

import androidx.compose.foundation.lazy.LazyListScope;
import androidx.compose.runtime.MutableState;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/**
 * Lambda body chosen by classId: 21 builds a multi-choice list in a LazyListScope, one row per
 * item drawn by content; tapping a row adds its item to selected or takes it out.
 */
public final class FilePickerKt$$ExternalSyntheticLambda1 implements Function1 {
    public final int classId;
    public final List items;
    public final MutableState selected;
    public final Function3 content;

    public FilePickerKt$$ExternalSyntheticLambda1(List list, MutableState mutableState, Function3 function3, int i) {
        this.classId = i;
        this.items = list;
        this.selected = mutableState;
        this.content = function3;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.classId) {
            default: {
                // No keys and one content type for every row.
                ((LazyListScope) obj).items(this.items.size(), null, index -> null, ComposeKt.pickerItem(this.items, this.selected, this.content));
                return Unit.INSTANCE;
            }
        }
    }
}
