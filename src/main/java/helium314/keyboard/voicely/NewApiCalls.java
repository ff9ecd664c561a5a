/*
 * Static one-line wrappers: each passes its arguments unchanged to a single platform constructor
 * or setter and returns the result, so calls to newer APIs stay in this one class. There are two
 * clearRenderEffect overloads, and the argument's type, a platform RenderNode or a Compose
 * ViewLayer, picks which one runs.
 */
package helium314.keyboard.voicely;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.media.MediaRecorder;
import android.view.ScrollCaptureCallback;
import android.view.ScrollCaptureTarget;
import android.view.autofill.AutofillId;
import android.view.textclassifier.TextSelection;
import android.view.translation.TranslationRequestValue;
import android.view.translation.TranslationResponseValue;
import android.view.translation.ViewTranslationRequest;
import android.view.translation.ViewTranslationResponse;

import androidx.compose.ui.platform.AndroidComposeView;
import androidx.compose.ui.platform.ViewLayer;

import helium314.keyboard.latin.LatinIME;

/**
 * Each helper wraps a call that exists only on newer Android API levels. Callers must check the
 * API level before invoking them.
 */
public abstract class NewApiCalls {
    /**
     * The MediaRecorder(Context) constructor needs API 31. The input method service serves as the
     * context.
     */
    public static MediaRecorder newMediaRecorder(LatinIME latinIME) {
        return new MediaRecorder(latinIME);
    }

    public static void m() {
    }

    /**
     * Builds a scroll-capture target for a Compose view from the given bounds, position and
     * callback.
     */
    public static ScrollCaptureTarget newScrollCaptureTarget(AndroidComposeView androidComposeView, Rect rect, Point point, ScrollCaptureCallback scrollCaptureCallback) {
        return new ScrollCaptureTarget(androidComposeView, rect, point, scrollCaptureCallback);
    }

    public static TranslationResponseValue getTextValue(ViewTranslationResponse viewTranslationResponse) {
        // Must use the same "android:text" key that the request sets below, or no value comes
        // back.
        return viewTranslationResponse.getValue("android:text");
    }

    /**
     * Starts a translation request for the view with this autofill id and virtual child id.
     */
    public static ViewTranslationRequest.Builder newTranslationRequestBuilder(AutofillId autofillId, long virtualChildId) {
        return new ViewTranslationRequest.Builder(autofillId, virtualChildId);
    }

    public static void clearRenderEffect(RenderNode renderNode) {
        // Passing null removes any render effect currently set.
        renderNode.setRenderEffect(null);
    }

    public static void includeTextClassification(TextSelection.Request.Builder builder) {
        // Asks for a text classification together with the suggested selection.
        builder.setIncludeTextClassification(true);
    }

    public static void setTextValue(ViewTranslationRequest.Builder builder, TranslationRequestValue translationRequestValue) {
        builder.setValue("android:text", translationRequestValue);
    }

    /**
     * Does the same as the RenderNode overload, applied to a Compose ViewLayer.
     */
    public static void clearRenderEffect(ViewLayer viewLayer) {
        viewLayer.setRenderEffect(null);
    }
}
