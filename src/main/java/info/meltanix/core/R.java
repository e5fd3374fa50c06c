package info.meltanix.core;

public final class R {
    public static final class array {
        public static final int POLARITY=0x7f0b0000;
    }
    public static final class drawable {
        public static final int directory_icon=0x7f02001b;
        public static final int directory_up=0x7f02001c;
        public static final int file_icon=0x7f02001d;
        public static final int ic_launcher=0x7f02001f;
        public static final int icon=0x7f020025;
    }
    public static final class string {
        public static final int ALTITUDE=0x7f060021;
        public static final int BACK=0x7f060039;
        public static final int CITY=0x7f060020;
        public static final int CLEAR=0x7f06002b;
        public static final int CONFIRMATION=0x7f060048;
        public static final int COPIED_TO_CLIPBOARD=0x7f060046;
        public static final int COPY=0x7f060045;
        public static final int DOWNLOADING=0x7f060034;
        public static final int ENTER_PASSWORD=0x7f060032;
        public static final int FAR=0x7f060037;
        public static final int GO=0x7f060042;
        public static final int INPUT=0x7f06002c;
        public static final int INPUT_LANGUAGE=0x7f06002e;
        public static final int IS_SELECTED=0x7f060024;
        public static final int LOADING=0x7f06003e;
        public static final int MINUTES=0x7f06003c;
        public static final int NA=0x7f060022;
        public static final int NA_SPEECH_RECOGNITION=0x7f06003f;
        public static final int NEAR=0x7f060038;
        public static final int NOT_SUPPORTED=0x7f060043;
        public static final int NO_INTERNET=0x7f06003a;
        public static final int NO_STORAGE_EXT=0x7f06003b;
        public static final int OK=0x7f06003d;
        public static final int OPEN_FILE=0x7f060027;
        public static final int OUTPUT=0x7f06002d;
        public static final int OUTPUT_LANGUAGE=0x7f06002f;
        public static final int PASSWORD=0x7f060031;
        public static final int PAUSE=0x7f060035;
        public static final int PAUSED=0x7f060033;
        public static final int RATEAPP=0x7f060040;
        public static final int READ_FROM_FILE=0x7f060029;
        public static final int RESUME=0x7f060036;
        public static final int SAVE_FILE=0x7f060028;
        public static final int SAVE_TO_FILE=0x7f06002a;
        public static final int SEARCH=0x7f060041;
        public static final int SELECT_FILE=0x7f060026;
        public static final int SELECT_FOLDER=0x7f060025;
        public static final int SETTINGS=0x7f060030;
        public static final int SHARE=0x7f060023;
        public static final int SHARE_SEND=0x7f06004a;
        public static final int SYNCING=0x7f060049;
        public static final int UPDATING=0x7f060044;
        public static final int VIBRATION=0x7f060047;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0004;
        public static final int AppTheme=0x7f0a0005;
    }
}
