package xyz.ralrilia.closecircuit;

/**
 * <p>This class references all of the resources in the application.</p>
 */
public final class R {
    /**
     * Private constructor to prevent instantiation.
     */
    private R() {
    }

    /**
     * These are the color values for the application.
     */
    public static final class color {
        public static int teal_200 = 2131034204;
        public static int teal_700 = 2131034205;
        public static int black = 2131034145;
        public static int white = 2131034210;
        public static int purple_500 = 2131034190;
        public static int purple_200 = 2131034189;
        public static int purple_700 = 2131034191;
        public static int ic_launcher_background = 2131034166;

        private color() {
        }
    }

    /**
     * These are the drawable values for the application.
     */
    public static final class drawable {
        public static int ic_launcher_background = 2131165277;
        public static int ic_launcher_foreground = 2131165278;

        private drawable() {
        }
    }

    /**
     * These are the mipmap values for the application.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    /**
     * These are the string values for the application.
     */
    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    /**
     * These are the style values for the application.
     */
    public static final class style {
        public static int Theme_CloseCircuit = 2131624207;

        private style() {
        }
    }

    /**
     * These are the XML values for the application.
     */
    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;

        private xml() {
        }
    }
}
