package ai.flux.up;

public final class R {
    private R() {}

    public static final class drawable {
        public static int flux_brand = 2130968595;
        public static int flux_studio = 2130968596;
        public static int ic_flux = 2130968605;
        public static int ic_flux_chevron = 2130968606;
        public static int ic_flux_forward = 2130968607;
        public static int ic_flux_status = 2130968608;

        private drawable() {}
    }

    public static final class style {
        public static int FluxTheme = 2131361792;
        public static int FluxThemeLight = 2131361793;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;

        private xml() {}
    }
}
