package app.quavedex.mobile;

public final class R {
    public static final class attr {}

    public static final class drawable {
        public static final int quavedex = 0x7f020000;
    }
}
