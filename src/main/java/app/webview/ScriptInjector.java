package app.webview;

import uz.birinchishop.reklamachi.MainActivity;

public final class ScriptInjector implements E0.a_2 {
    public final int kind;
    public final MainActivity activity;

    public ScriptInjector(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object a() {
        // Kind 0 passes "true" for the __INJECT__ token, and any other kind passes "false".
        switch (this.kind) {
            case 0:
                return M0.m_2.K(this.activity.documentStartScript, "__INJECT__", "true");
            default:
                return M0.m_2.K(this.activity.documentStartScript, "__INJECT__", "false");
        }
    }
}
