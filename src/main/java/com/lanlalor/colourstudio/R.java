package com.lanlalor.colourstudio;

public final class R {
    private R() {}

    public static final class id {
        public static int widget_root = 2131165411;
        public static int widget_a = 2131165406;
        public static int widget_b = 2131165407;
        public static int widget_c = 2131165408;
        public static int widget_heading = 2131165410;
        public static int widget_detail = 2131165409;
        private id() {}
    }

    public static final class layout {
        public static int studio_widget = 2131361832;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131427358;
        public static int daily = 2131427368;
        public static int hunt = 2131427372;
        private string() {}
    }

    public static final class style {
        public static int Theme_ColourStudio = 2131493133;
        private style() {}
    }

    public static final class xml {
        public static int daily_widget = 2131623936;
        public static int file_paths = 2131623938;
        public static int shortcuts = 2131623939;
        public static int data_extraction_rules = 2131623937;
        private xml() {}
    }

    public static final class drawable {
        public static int ic_hunt = 2131099748;
        public static int studio_icon = 2131099762;
        private drawable() {}
    }
}
