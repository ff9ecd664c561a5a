/*
 * Composable lambda that resolves one string resource by its id and shows it through the app's own
 * Text composable.
 */
package helium314.keyboard.settings.preferences;

import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.res.StringResources_androidKt;

import helium314.keyboard.settings.ComposeKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CustomFontPreferenceText implements Function2 {
    /**
     * Android string resource id, fixed when the lambda is built.
     */
    public final int stringId;

    public CustomFontPreferenceText(int stringId) {
        this.stringId = stringId;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        ComposerImpl composerImpl = (ComposerImpl) composer;
        int flags = (Integer) changedFlags;
        // only compose when the composer cannot skip this group
        if (composerImpl.shouldExecute((flags & 3) != 2, flags & 1)) {
            // The string is looked up through the composer on every run that isn't skipped, so the
            // current configuration decides which translation is shown.
            ComposeKt.Text(StringResources_androidKt.stringResource(this.stringId, composerImpl, 0), composerImpl, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
