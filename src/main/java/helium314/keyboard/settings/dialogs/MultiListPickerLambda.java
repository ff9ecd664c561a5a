/*
 * Supplies the content of a multi-selection list picker as a composable function that takes a
 * composer and change flags, with classId choosing which of two bodies runs. The default body
 * reads the theme's typography, makes its bodyLarge style the local text style, and inside that
 * places a new instance with classId 0 as a remembered composable lambda. The classId 0 body draws
 * a LazyColumn scrolled by the shared listState, whose items are built by a MultiListPickerItems
 * made from items, selected and content. Both bodies skip their work when the composer says
 * nothing changed.
 */
package helium314.keyboard.settings.dialogs;

import androidx.compose.foundation.lazy.LazyDslKt;
import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.material3.TextKt;
import androidx.compose.material3.Typography;
import androidx.compose.material3.TypographyKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import helium314.keyboard.settings.MultiListPickerItems;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class MultiListPickerLambda implements Function2 {
    public final int classId;
    public final LazyListState listState;
    public final List items;
    public final Function3 content;
    public final MutableState selected;

    public MultiListPickerLambda(LazyListState listState, List items, Function3 content, MutableState selected, int classId) {
        this.classId = classId;
        this.listState = listState;
        this.items = items;
        this.content = content;
        this.selected = selected;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        // Any classId other than 0 takes the outer branch that sets the text style; 0 is the inner
        // branch that draws the list.
        switch (this.classId) {
            case 0: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                int flags = (Integer) changedFlags;
                // only compose when the composer cannot skip this group
                if (composerImpl.shouldExecute((flags & 3) != 2, flags & 1)) {
                    boolean changedInstance = composerImpl.changedInstance(this.items);
                    boolean changed = changedInstance | composerImpl.changed(this.content);
                    Object rememberedValue = composerImpl.rememberedValue();
                    // The item builder is rebuilt when the items list instance or the content
                    // function changed, or on first composition when nothing is remembered yet;
                    // otherwise later recompositions reuse the remembered builder.
                    if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new MultiListPickerItems(this.items, this.selected, this.content, 21);
                        composerImpl.updateRememberedValue(rememberedValue);
                    }
                    // The remembered builder is passed as the LazyColumn's item content, and
                    // listState keeps the scroll position outside this lambda.
                    LazyDslKt.LazyColumn(null, this.listState, null, false, null, null, null, false, null, (Function1) rememberedValue, composerImpl, 0, 509);
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                ComposerImpl composerImpl = (ComposerImpl) composer;
                int flags = (Integer) changedFlags;
                // only compose when the composer cannot skip this group
                if (composerImpl.shouldExecute((flags & 3) != 2, flags & 1)) {
                    Object typography = composerImpl.consume(TypographyKt.getLocalTypography());
                    // The nested instance gets the same listState, items, content and selected, so
                    // the inner list works with the values this outer lambda was built with.
                    CompositionLocalKt.CompositionLocalProvider(TextKt.getLocalTextStyle().defaultProvidedValue$runtime(((Typography) typography).getBodyLarge()), (Function2) ComposableLambdaKt.rememberComposableLambda(-944897381, true, new MultiListPickerLambda(this.listState, this.items, this.content, this.selected, 0), composerImpl, 54), composerImpl, 56);
                } else {
                    composerImpl.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
