/*
 * Returns MainActivity's document-start script with every __INJECT__ placeholder replaced. Kind 0
 * replaces it with true, and any other kind with false.
 */
package app.webview;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import uz.birinchishop.reklamachi.MainActivity;

public final class ScriptInjector implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public ScriptInjector(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // The match is case-sensitive because ignoreCase is false, and a new string is
                // returned, so documentStartScript itself is never changed.
                return StringsKt.replace(this.activity.documentStartScript, "__INJECT__", "true", false);
            default:
                return StringsKt.replace(this.activity.documentStartScript, "__INJECT__", "false", false);
        }
    }
}
