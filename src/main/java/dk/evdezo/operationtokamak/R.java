package dk.evdezo.operationtokamak;

public final class R {
    public static final class array {
        public static final int attract_mode_timeout_entry_keys=0x7f060004;
        public static final int attract_mode_timeout_entry_values=0x7f060005;
        public static final int sound_effects_entry_keys=0x7f060002;
        public static final int sound_effects_entry_values=0x7f060003;
        public static final int time_limit_entry_keys=0x7f060000;
        public static final int time_limit_entry_values=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class raw {
        public static final int attract_movie=0x7f040000;
        public static final int fusiongame=0x7f040001;
        public static final int fusiongame_links=0x7f040002;
    }
    public static final class string {
        public static final int attract_mode_timeout_default_value=0x7f050004;
        public static final int exhibition_mode_default_value=0x7f050005;
        public static final int fusiongameapp=0x7f050000;
        public static final int fusiongamesettings=0x7f050001;
        public static final int sound_effects_default_value=0x7f050003;
        public static final int time_limit_default_value=0x7f050002;
    }
    public static final class xml {
        public static final int preferences=0x7f030000;
    }
}
