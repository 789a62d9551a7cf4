package it.rendaren.screenwakeup;

public final class R {
    public static final class array {
        public static final int incallArray=0x7f060006;
        public static final int incallValues=0x7f060007;
        public static final int lockArray=0x7f060002;
        public static final int lockBelowAngleArray=0x7f060004;
        public static final int lockValues=0x7f060003;
        public static final int lockangleValues=0x7f060005;
        public static final int minbatArray=0x7f060000;
        public static final int minbatValues=0x7f060001;
        public static final int notifyArray=0x7f060010;
        public static final int notifyValues=0x7f060011;
        public static final int snoozeArray=0x7f06000a;
        public static final int snoozeValues=0x7f06000b;
        public static final int stopArray=0x7f06000c;
        public static final int stopValues=0x7f06000d;
        public static final int vibrlenArray=0x7f060008;
        public static final int vibrlenValues=0x7f060009;
        public static final int wakeArray=0x7f06000e;
        public static final int wakeValues=0x7f06000f;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_lock=0x7f020000;
        public static final int ic_nlock=0x7f020001;
        public static final int ic_nlock_g=0x7f020002;
        public static final int ic_nlock_r=0x7f020003;
        public static final int ic_nlock_x=0x7f020004;
        public static final int ic_npref=0x7f020005;
        public static final int ic_npref_x=0x7f020006;
        public static final int ic_wakeup=0x7f020007;
    }
    public static final class id {
        public static final int app_icon=0x7f080003;
        public static final int app_name=0x7f080004;
        public static final int checkBox=0x7f080005;
        public static final int listrow=0x7f080002;
        public static final int package_name=0x7f080006;
        public static final int progress=0x7f080000;
        public static final int textview=0x7f080001;
    }
    public static final class layout {
        public static final int applist=0x7f030000;
        public static final int infoview=0x7f030001;
        public static final int listrow=0x7f030002;
    }
    public static final class raw {
        public static final int about=0x7f050000;
        public static final int license=0x7f050001;
        public static final int translations=0x7f050002;
    }
    public static final class string {
        public static final int about_title=0x7f070046;
        public static final int admin_summary=0x7f070012;
        public static final int admin_title=0x7f070011;
        public static final int app2_name=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int applist_summary=0x7f07002a;
        public static final int applist_title=0x7f070029;
        public static final int aquired=0x7f070003;
        public static final int autolock_summary=0x7f07001c;
        public static final int autolock_title=0x7f07001b;
        public static final int autowakeup_summary=0x7f07002d;
        public static final int autowakeup_title=0x7f07002c;
        public static final int currentangle=0x7f070028;
        public static final int currentlevel=0x7f070017;
        public static final int enable_summary=0x7f07000f;
        public static final int enable_title=0x7f07000e;
        public static final int incall_summary=0x7f070020;
        public static final int incall_title=0x7f07001f;
        public static final int info_group=0x7f070045;
        public static final int landscape_summary=0x7f070022;
        public static final int landscape_title=0x7f070021;
        public static final int license_title=0x7f070048;
        public static final int lock_group=0x7f07001a;
        public static final int lock_notif=0x7f070006;
        public static final int lock_summary=0x7f07001e;
        public static final int lock_title=0x7f07001d;
        public static final int lockangle_summary=0x7f070027;
        public static final int lockangle_title=0x7f070026;
        public static final int lockbelow_summary=0x7f070024;
        public static final int lockbelow_title=0x7f070023;
        public static final int lowbat_summary=0x7f070016;
        public static final int lowbat_title=0x7f070015;
        public static final int minbat_summary=0x7f070019;
        public static final int minbat_title=0x7f070018;
        public static final int motionpower=0x7f070025;
        public static final int no_sensor=0x7f070002;
        public static final int nolock_notif=0x7f07000b;
        public static final int notify_summary=0x7f070044;
        public static final int notify_title=0x7f070043;
        public static final int nowakeup_notif=0x7f07000a;
        public static final int other_group=0x7f07003a;
        public static final int pref_notif=0x7f070005;
        public static final int proximitypower=0x7f070010;
        public static final int proxoff_summary=0x7f070035;
        public static final int proxoff_title=0x7f070034;
        public static final int released=0x7f070004;
        public static final int resume_notif=0x7f070008;
        public static final int running_notif=0x7f070009;
        public static final int service_group=0x7f07000c;
        public static final int showicon_summary=0x7f070042;
        public static final int showicon_title=0x7f070041;
        public static final int snooze_summary=0x7f07002f;
        public static final int snooze_title=0x7f07002e;
        public static final int snoozedelay_summary=0x7f070031;
        public static final int snoozedelay_title=0x7f070030;
        public static final int startup_summary=0x7f070014;
        public static final int startup_title=0x7f070013;
        public static final int stop_summary=0x7f070033;
        public static final int stop_title=0x7f070032;
        public static final int temp_notif=0x7f070007;
        public static final int translations_title=0x7f070047;
        public static final int unlock_summary=0x7f070040;
        public static final int unlock_title=0x7f07003f;
        public static final int vibrate_summary=0x7f07003c;
        public static final int vibrate_title=0x7f07003b;
        public static final int vibrlen_summary=0x7f07003e;
        public static final int vibrlen_title=0x7f07003d;
        public static final int wake_summary=0x7f070037;
        public static final int wake_title=0x7f070036;
        public static final int wakelock_summary=0x7f070039;
        public static final int wakelock_title=0x7f070038;
        public static final int wakeup_group=0x7f07002b;
        public static final int warning=0x7f07000d;
    }
    public static final class xml {
        public static final int admin=0x7f040000;
        public static final int prefs=0x7f040001;
    }
}
