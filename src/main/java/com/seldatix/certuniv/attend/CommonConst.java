/*
 * Gathers app-wide constants in one interface: sync codes, analytics labels, broadcast actions,
 * Intent extra keys, call type and result codes, activity request codes and date-time patterns.
 * Nested classes group related values, so callers write names such as REQUEST.REQ_CERT_PROC or
 * Action.SYNC_FAIL. Each field is a static constant; nothing here holds state or runs code, and
 * USE_BEACON is the only value taken from outside this file, from the build configuration.
 */
package com.seldatix.certuniv.attend;

public interface CommonConst {

    /**
     * A constant false, so any branch guarded by it does not run in this build.
     */
    public static final boolean JUST_DEBUG = false;

    /**
     * Distinct integer codes, 1001 through 1005, compared by value wherever they are used.
     */
    public class SyncType {
        public static final int TOTAL_SYNC = 1001;
        public static final int REG_CUSTOMER = 1002;
        public static final int REG_COUNSELING = 1003;
        public static final int REG_CALL_LOG = 1004;
        public static final int GET_COUNSELING_TYPE = 1005;
    }

    /**
     * Plain string labels; SETTING_PATH and EVENT_SETTING share the value Setting, so the two are
     * equal by value.
     */
    public class Analytics{

        public static final String EVENT_ON_ACTION = "on";
        public static final String EVENT_OFF_ACTION = "off";

        public static final String EVENT_SHARE = "share_adphone";

        public static final String HOME_PATH = "Home";
        public static final String SETTING_PATH = "Setting";

        public static final String EVENT_HOME = "HomeEvent";
        public static final String EVENT_SETTING = "Setting";

        public static final String EVENT_CALLING = "Calling";
        public static final String EVENT_HIDE_HISTORY = "hide_history";
        public static final String EVENT_CALL_HISTORY = "Call_history";
        public static final String EVENT_CALL_NOTE = "Call_note";
        public static final String EVENT_RECODING_VOICE = "recoding_voice";
        public static final String EVENT_RECODING_CALL = "recoding_call";
        public static final String EVENT_CALL_RECENTS = "call_recents";
        public static final String EVENT_CALL_FAVORITES = "call_favorites";
        public static final String EVENT_CALL_CONTACTS = "call_contacts";
        public static final String EVENT_CALLNOTE_FOR_CONTACT = "show_callnote_for_contact";
        public static final String EVENT_CALLNOTE_FOR_UNKNOWN = "show_callnote_for_unknown";
        public static final String EVENT_OUTCOMMING_INFO = "show_outcomming_call_info";
        public static final String EVENT_INCOMMING_INFO = "show_incomming_call_info";



        public static final String POPUP_CALL_HISTORY = "Popup_call_history";
        public static final String POPUP_CALL_NOTE = "Popup_call_note";

        public static final String EVENT_SKIP_FACEBOOK = "skip_facebook";
        public static final String EVENT_CONNECT_FACEBOOK = "connect_facebook";
        public static final String EVENT_SING_IN_FACEBOOK = "sign_in_facebook";
        public static final String EVENT_INSTALL = "Install";
        public static final String EVENT_SEARCH_UNKNOWN_PHONE = "search_unknown_phone";
        public static final String EVENT_VIEW_FACEBOOK = "view_facebook";
        public static final String EVENT_BACKUP = "bcakup_data";

    }

    public static final String IS_TALK = "IS_TALK";
    public static final String IS_DESTORYED = "IS_DESTROYED";
    /**
     * Read from the generated BuildConfig, so it can differ between build variants while every
     * other value here stays fixed.
     */
    public static final boolean USE_BEACON = BuildConfig.USE_BEACON;

    /**
     * Nine of these carry the com.seldatix.action prefix, which keeps them apart from other apps'
     * action strings; NETWORK_EXCEPTION is a bare string.
     */
    public class Action {
        public static final String GOODBYE = "com.seldatix.action.GOODBYE";
        public static final String JUST_UPDATE_PAGES = "com.seldatix.action.justupdatepages";
        public static final String DESTORY = "com.seldatix.action.DESTROY";
        public static final String CONNECTED = "com.seldatix.action.CONNECTED";
        public static final String SYNC_COMPLETE = "com.seldatix.action.sync.complete";
        public static final String SYNC_COMPLETE_DOWNLOAD = "com.seldatix.action.syncDownload.complete";
        public static final String SYNC_COMPLETE_DOWNLOAD_EACH = "com.seldatix.action.syncDownloadeach.complete";
        public static final String SYNC_COMPLETE_UPLOAD = "com.seldatix.action.syncUpload.complete";
        public static final String SYNC_FAIL = "com.seldatix.action.sync.fail";
        public static final String NETWORK_EXCEPTION = "network_exception";
    }

    /**
     * Extras are matched on the string value, not the constant name, so sender and receiver must
     * use the same constant; MOBILE_NUMBER stores under mibile_number, and CALL_TYPE (call_type)
     * and CALLTYPE (calltype) are two different keys.
     */
    public class EXTRAKEY {
        public static final String USERTYPE = "usertype";
        public static final String ISTALK = "istalk";
        public static final String DONTBOTHERME = "dontbotherme";
        public static final String _ID = "_id";
        public static final String CALL_DATE = "call_date";
        public static final String CALL_TYPE = "call_type";
        public static final String DURATION = "duration";
        public static final String COUNSELING_ID = "counseling_id";
        public static final String CALLTYPE = "calltype";
        public static final String CUSTOMER_ID = "customer_id";
        public static final String DEAD_PB_ID = "dead_pb_id";
        public static final String CALL_NUMBER = "call_number";
        public static final String COMPANY_NAME = "company_name";
        public static final String COMPANY_CODE = "company_code";
        public static final String CUSTOMER_NAME = "customer_name";
        public static final String EMAIL = "email";
        public static final String TEMP_ID = "temp_id";
        public static final String CALL_RECORD_PATH = "call_record_path";
        public static final String MEMO_RECORD_PATH = "memo_record_path";
        public static final String MOBILE_NUMBER = "mibile_number";
        public static final String PB_ID = "pb_id";
        public static final String CALL_RESULT = "call_result";
        public static final String INCOMING_NUMBER = "incoming_call_number";
        public static final String SYNC_TYPE = "sync_type";
        public static final String USER_MOBILE_NUMBER = "user_mibile_number";
        public static final String FROM_USER = "from_user";
        public static final String POPUP_TITLE = "popup_title";
        public static final String POPUP_MSG = "popup_msg";
        public static final String MemoStartTime = "MemoStartTime";
        public static final String MemoFinishTime = "MemoFinishTime";
        public static final String RecStartTime = "recStartTime";
        public static final String RecFinishTime = "recFinishTime";
        public static final String FACEBOOKID = "facebookID";

    }




    /**
     * Codes are strings, so compare them with equals; == on strings tests identity, not content.
     */
    public class CALLTYPE {
        public static final String INCOMING = "1";
        public static final String OUTGOING = "2";
        public static final String INCOMMING_BLOCKED = "3";
    }

    /**
     * String codes 1 to 5; they reuse the digits 1 to 3 from CALLTYPE, so a value alone does not
     * show which set it belongs to.
     */
    public class CALLRESULT {
        public static final String RINGING = "1";
        public static final String DIALING = "2";
        public static final String ESTABLISHED = "3";
        public static final String ABANDONED = "4";
        public static final String ETC = "5";
    }

    /**
     * Request codes 101 to 110 are all distinct, which lets one onActivityResult route each
     * returning screen by its code.
     */
    public class  REQUEST {
        public static final int CUSTOMERACTIVITY = 101;
        public static final int REQ_UNIV_LIST = 102;
        public static final int REQ_STUD_NUMBER = 103;
        public static final int REQ_CLASS_INFO = 104;
        public static final int REQ_CLASS_CERT = 105;
        public static final int REQ_CERT_PROC = 106;
        public static final int REQ_UPDATE_APP = 107;
        public static final int REQ_CONFIRM_STUD_INFO = 108;
        public static final int REQ_ENABLE_BT = 109;
        public static final int REQ_CONFIRM_STUD_SMS = 110;
    }

    /**
     * Patterns in SimpleDateFormat letters; fromFormatString and toFormatStringTimeSche are the
     * same twelve-digit pattern, year through minute.
     */
    public static final String fromFormatString = "yyyyMMddHHmm";
    /**
     * Adds two digits of seconds, fourteen digits in all.
     */
    public static final String fromFormatStringWithSecond = "yyyyMMddHHmmss";
    public static final String toFormatStringEnglish = "MMM d,yyyy, h:mm a";
    public static final String toFormatString = "yyyy.MM.dd HH:mm";
    /**
     * Z appends the zone offset, such as +0900.
     */
    public static final String toFormatStringTest = "yyyy.MM.dd HH:mm Z";
    public static final String toFormatStringTimeSche = "yyyyMMddHHmm";
    public static final String toFormatStringSchedule = "yyyy.MM.dd aa HH:mm";
    public static final String toFormatStringDate = "yyyy.MM.dd";
    /**
     * KK is the hour 0 to 11 beside the aa marker, so half past twelve in the afternoon prints as
     * PM 00:30.
     */
    public static final String toFormatStringTime = "aa KK:mm";
    public static final String toFormatStringDay = "yyyyMMdd";
    public static final String toFormatStringMonth = "yyyyMM";
    /**
     * LL is the stand-alone month number in two digits.
     */
    public static final String toFormatStringOnlyMonth = "LL";
    public static final String toFormatStringAmPm = "aa";
    public static final String toFormatStringOnlyTime = "KK:mm";
    public static final String toFormatStringYear = "yyyy";
    /**
     * EE gives the short weekday name for the current locale.
     */
    public static final String toFormatStringWeek = "EE";
    /**
     * The AM pattern uses K (0 to 11) and the PM pattern h (1 to 12): five past twelve in the
     * afternoon has hour 12 with h but 0 with K.
     */
    public static final String toFormatStringScheduleDetailAM = "yyyy년M월d일 aa K시m분";
    public static final String toFormatStringScheduleDetailPM = "yyyy년M월d일 aa h시m분";

    public static final String SDCARD_DIR = "Customer";

    public static final int UNIV_NO = 1;

}
