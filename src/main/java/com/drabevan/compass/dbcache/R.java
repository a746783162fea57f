package com.drabevan.compass.dbcache;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02001b;
        public static final int icon=0x7f02001c;
        public static final int splash=0x7f020040;
    }
    public static final class dimen {
        public static final int sayUiHomeMessageViewExtendedMargin=0x7f070002;
        public static final int sayUiHomeMessageViewHeight=0x7f070000;
        public static final int sayUiHomeMessageViewTopMargin=0x7f070001;
    }
    public static final class layout {
        public static final int lsdbcache=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class raw {
        public static final int poweredby2x=0x7f050002;
        public static final int simple_1_ogg=0x7f050003;
    }
    public static final class string {
        public static final int action_settings=0x7f060003;
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
        public static final int hello_world=0x7f06000b;
    }
    public static final class xml {
        public static final int device_filter=0x7f040002;
    }
}
