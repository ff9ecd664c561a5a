package helium314.keyboard.settings.preferences;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.unit.DpKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Composable that shows the string resource stringId as text with default styling.
 */
public final class CustomFontPreferenceText implements Function2 {
    /**
     * Must be a valid string resource id. It is resolved on every composition, so it follows
     * locale changes.
     */
    public final int stringId;

    public CustomFontPreferenceText(int i) {
        this.stringId = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ComposerImpl composerImpl = (ComposerImpl) obj;
        int flags = (Integer) obj2;
        // only compose when the composer cannot skip this group
        if (composerImpl.shouldExecute(flags & 1, (flags & 3) != 2)) {
            TextKt.Text_Nvy7gAk(DpKt.stringResource(this.stringId, composerImpl), null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 262142);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
