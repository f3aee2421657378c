package wedo.plugin.unity.trifork.com.pluginlib;

public final class R {

    private R() { };

    public static final class xml {
        public static final int file_provider_paths = 0x7f0c0000;

        private xml() { }
    }

    public static final class string {
        public static final int app_name = 0x7f090000;
        public static final int common_google_play_services_unknown_issue = 0x7f090001;

        private string() { }
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f060000;

        private integer() { }
    }

    public static final class id {
        public static final int normal = 0x7f050037;

        private id() { }
    }
}
