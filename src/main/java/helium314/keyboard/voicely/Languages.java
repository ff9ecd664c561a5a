package helium314.keyboard.voicely;

import java.util.List;

import kotlin.collections.ArraysKt;

/**
 * The list is fixed-size because asList wraps the array, so adding or removing entries fails.
 */
public abstract class Languages {
    public static final List<VoicelyLang> ALL;

    static {
        VoicelyLang voicelyLang = new VoicelyLang("en", "EN", "English");
        VoicelyLang voicelyLang2 = new VoicelyLang("zh", "中", "简体中文");
        VoicelyLang voicelyLang3 = new VoicelyLang("zh-TW", "繁", "繁體中文");
        VoicelyLang voicelyLang4 = new VoicelyLang("ja", "日", "日本語");
        // Code and label can differ: "my" is shown as "MM".
        ALL = ArraysKt.asList(new VoicelyLang[]{voicelyLang, voicelyLang2, voicelyLang3, voicelyLang4, new VoicelyLang("ms", "MS", "Bahasa Melayu"), new VoicelyLang("id", "ID", "Bahasa Indonesia"), new VoicelyLang("th", "TH", "ภาษาไทย"), new VoicelyLang("vi", "VI", "Tiếng Việt"), new VoicelyLang("my", "MM", "မြန်မာစာ")});
    }
}
