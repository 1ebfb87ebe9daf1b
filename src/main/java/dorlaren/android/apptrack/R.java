package dorlaren.android.apptrack;

/**
 * Auto-generated class that contains static references to resources.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0e0015; /* @string/app_name */
    }
}
