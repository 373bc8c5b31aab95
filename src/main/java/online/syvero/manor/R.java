package online.syvero.manor;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f010000;

        private drawable() {}
    }
}
