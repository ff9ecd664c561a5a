/*
 * Holds the fixed, ordered list of languages for voicely, each a VoicelyLang built from three
 * strings such as en, EN and English.
 */
package helium314.keyboard.voicely;

import java.util.List;

import kotlin.collections.ArraysKt;

public abstract class Languages {
    public static final List<VoicelyLang> ALL;

    static {
        // ArraysKt.asList wraps the array as a fixed-size list, so the entries keep this order.
        ALL = ArraysKt.asList(new VoicelyLang[]{new VoicelyLang("en", "EN", "English"), new VoicelyLang("zh", "中", "简体中文"), new VoicelyLang("zh-TW", "繁", "繁體中文"), new VoicelyLang("ja", "日", "日本語"), new VoicelyLang("ms", "MS", "Bahasa Melayu"), new VoicelyLang("id", "ID", "Bahasa Indonesia"), new VoicelyLang("th", "TH", "ภาษาไทย"), new VoicelyLang("vi", "VI", "Tiếng Việt"), new VoicelyLang("my", "MM", "မြန်မာစာ")});
    }
}
