package online.zenvilin.app;

public final class R {
    public static final class drawable {
        public static final int icon = 0x7f020000;
        public static final int icon_foreground = 0x7f020001;
    }

    public static final class color {
        public static final int icon_background = 0x7f010000;
    }
}
