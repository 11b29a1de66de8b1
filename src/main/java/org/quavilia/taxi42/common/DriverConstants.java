/*
 * Holds only compile-time String constants, split by prefix into COMMAND_ and PARAM_ names, with
 * no methods and no state. As interface fields they are implicitly public, static and final, so
 * any class that implements DriverConstants can use them without qualification. Each one is a
 * constant expression, so javac copies its literal into every class that uses it, and a changed
 * value takes effect only after those classes are recompiled. The string values matter, not the
 * names: several values differ from their constant names, and a few strings belong to more than
 * one constant, as noted below.
 */
package org.quavilia.taxi42.common;

public interface DriverConstants {
    /**
     * The COMMAND_ values from here to COMMAND_REJECTS are pairwise distinct, so all of them can
     * be case labels in one switch on a String. Adding a command that repeats an existing value
     * would make any switch that lists both fail to compile.
     */
    String COMMAND_LOGIN = "login";
    String COMMAND_REQUEST = "req";
    String COMMAND_LOCATION = "loc";
    String COMMAND_REJECT_ORDER = "ro";
    String COMMAND_ACCEPT_ORDER = "ao";
    /**
     * Same string as PARAM_PRICE_ADDONS, so this command name and that parameter key cannot be
     * told apart when both are looked up in one string-keyed map.
     */
    String COMMAND_ORDER_ADDONS = "price-addons";
    String COMMAND_SET_ORDER_ADDONS = "set-price-addons";
    String COMMAND_ANNOUNCEMENT_NOTIFICATIONS = "antfs";
    String COMMAND_SOUND_NOTIFICATIONS = "sntfs";
    String COMMAND_COUNTS = "counts";
    String COMMAND_NEXT_ORDERS = "nos";        
    String COMMAND_CLEAR_DIRECTION = "dirclear";
    String COMMAND_SET_DIRECTION = "dirset";
    String COMMAND_STREET_ORDER = "so";
    String COMMAND_LIST_CHAT_NEW = "lcnew";
    String COMMAND_LIST_CHAT_AVAILABLE = "lcav";
    String COMMAND_POST_CHAT_MESSAGE = "pcm";
    String COMMAND_TAKE_ORDER = "to";
    String COMMAND_SET_STATE = "stt";
    String COMMAND_LAST_SUCCESS_ORDER_RECEIPT = "lsor";
    String COMMAND_COMISSION_PERIODS = "nocomprds";
    String COMMAND_BONUSES_TO_BILL = "btb";
    String COMMAND_APPLICATION_CONFIRM_ORDER = "mdao";
    String COMMAND_SET_ORDER_STATE = "ostt";
    String COMMAND_TIMESHIFT_EXCHANGE = "tsx";
    String COMMAND_NAVIGATION_METHODS = "navmthds";
    String COMMAND_START_ACQUIRING_PAYMENT = "stacqp";
    String COMMAND_ACQUIRING_BINDINGS = "acqb";
    String COMMAND_ACQUIRING_REMOVE_BINDING = "rmbinding";    
    String COMMAND_END_ORDER = "eo";
    /**
     * "state" is a prefix of COMMAND_STATE_NEW, so matching with startsWith instead of equals
     * would catch both commands.
     */
    String COMMAND_STATE = "state";
    String COMMAND_STATE_NEW = "state-new";
    /**
     * "st" is also the value of PARAM_STATE.
     */
    String COMMAND_STATISTICS = "st";
    String COMMAND_REQUESTS = "reqs";
    String COMMAND_CAR_CLASSES = "carclasses";
    String COMMAND_CAR_TYPES = "cartypes";
    String COMMAND_CARGO_TYPES = "cargotypes";
    String COMMAND_RATING_LEVELS = "rl";
    String COMMAND_RATING_INFO = "ri";
    String COMMAND_RESERVED_ORDERS = "rsvs";
    String COMMAND_CANCEL_RESERVE_ORDER = "crsvo";
    String COMMAND_SET_PLACE = "plc";
    String COMMAND_PLACES = "places";

    String COMMAND_DISTRIBUTED_CALLS_FOR = "dcfor";
    /**
     * "dc" is also the value of PARAM_DISTRIBUTED_CALLS_COUNT. It is a prefix of the other
     * dc-commands ("dcfor", "dcadv", "dcr", "dcnear", "dcoff"), so only an exact match separates
     * them.
     */
    String COMMAND_DISTRIBUTED_CALLS = "dc";
    String COMMAND_DISTRIBUTED_CALLS_ADV = "dcadv";
    String COMMAND_DISTRIBUTED_CALL_RESET = "dcr";
    String COMMAND_DRIVER_ON = "on";
    String COMMAND_DRIVER_OFF = "off";
    String COMMAND_DISTRIBUTED_CALLS_NEAR = "dcnear";
    String COMMAND_DISTRIBUTED_CALLS_OFF = "dcoff";
    String COMMAND_CALL_CLIENT = "ccl";
    String COMMAND_RESTORE_PASSWORD = "rpass";
    String COMMAND_CALL_ME = "cm";
    String COMMAND_MANUAL_STAND = "ms";

    String COMMAND_GET_RETURNING_DISTANCE = "grdist";

    String COMMAND_PRIORITY_BUY = "pb";
    String COMMAND_PRIORITY_PRICE = "prp";
    String COMMAND_PRIORITY_BUY_PARAMS = "pbp";

    String COMMAND_LIST_99 = "l99";
    String COMMAND_CANCEL_99 = "c99";
    String COMMAND_AGREEMENT_TEXT = "atxt";

    String COMMAND_RESET_FIXED_PRICE = "rfp";
    
    String COMMAND_PRICE_ADDONS_REF = "price-addons-ref";
    String COMMAND_PRICE_ADDONS_PRICES = "price-addons-prices";
    
    String COMMAND_SET_CAR_PHOTO = "car-photo";
    String COMMAND_SET_CAR_PHOTOS = "car-photos";

    String COMMAND_TRANSFER_MONEY = "trnsfr";
    String COMMAND_TRANSFER_BONUS = "trnsfrb";
    
    /**
     * "99" is the suffix of COMMAND_LIST_99 and COMMAND_CANCEL_99, so an endsWith test would match
     * all three.
     */
    String COMMAND_99= "99";
    
    /**
     * Begins with "tax", which is the whole value of PARAM_IS_TAX.
     */
    String COMMAND_TAXIMETER_PARAMS = "tax-params";
    
    /**
     * Ends with the value of COMMAND_COMISSION_PERIODS, "nocomprds".
     */
    String COMMAND_APPLY_COMISSION_PERIODS = "apply-nocomprds";
    
    String COMMAND_PROBLEMS = "problems";
    String COMMAND_REJECTS = "rejects";
    
    /**
     * Same string as COMMAND_ORDER_ADDONS.
     */
    String PARAM_PRICE_ADDONS = "price-addons";
    /**
     * The four car-photo keys all start with "photo-", the value of PARAM_PHOTO, and differ only
     * in the suffixes cf, cb, cps and cds.
     */
    String PARAM_PHOTO_CAR_FRONT = "photo-cf";
    String PARAM_PHOTO_CAR_BACK = "photo-cb";
    String PARAM_PHOTO_CAR_PASSENGER_SIDE = "photo-cps";
    String PARAM_PHOTO_CAR_DRIVER_SIDE = "photo-cds";

    /**
     * Unlike the commands, the PARAM_ values are not all distinct. The DIR_ and DEST_ keys for
     * house, street and town share strings in pairs, so a map keyed by these strings keeps only
     * one value per pair, and a later put replaces the earlier one.
     */
    String PARAM_MESSAGE = "m";
    String PARAM_SAME_STATE = "s";
    String PARAM_MODE = "mode";
    String PARAM_UID = "uid";
    String PARAM_ACCURACY = "acc";
    String PARAM_DISTANCE = "distance";
    /**
     * "st" is also the value of COMMAND_STATISTICS.
     */
    String PARAM_STATE = "st";
    String PARAM_DT = "dt";
    String PARAM_PRICE = "pr";
    String PARAM_RECOMMENDED_PRICE = "rp";
    String PARAM_REMARK = "r";
    String PARAM_COMISSION = "cms";
    String PARAM_LAT = "lat";
    String PARAM_LON = "lon";
    String PARAM_DEST_LAT = "dlat";
    String PARAM_DEST_LON = "dlon";
    String PARAM_ID = "id";
    String PARAM_ORDER_ID = "oid";
    String PARAM_NAME = "name";
    String PARAM_ADDR = "addr";
    String PARAM_DEST_ADDR = "daddr";
    String PARAM_ADDRESS_DISTANCE = "addr-dist";
    String PARAM_FLAT = "f";
    /**
     * "dh" is also the value of PARAM_DEST_HOUSE.
     */
    String PARAM_DIR_HOUSE = "dh";
    /**
     * "dstr" is also the value of PARAM_DEST_STREET.
     */
    String PARAM_DIR_STREET = "dstr";
    /**
     * "dtwn" is also the value of PARAM_DEST_TOWN.
     */
    String PARAM_DIR_TOWN = "dtwn";
    String PARAM_HOUSE = "h";
    /**
     * Equal to PARAM_DIR_HOUSE.
     */
    String PARAM_DEST_HOUSE = "dh";
    String PARAM_DEST_FLAT = "df";
    String PARAM_STREET = "str";
    String PARAM_AREA = "area";
    String PARAM_DEST_AREA = "darea";
    String PARAM_TOWN = "twn";
    /**
     * Equal to PARAM_DIR_TOWN.
     */
    String PARAM_DEST_TOWN = "dtwn";
    String PARAM_ENTRY = "e";
    String PARAM_DEST_ENTRY = "de";
    String PARAM_PLACE = "pl";
    String PARAM_PLACE_ID = "plid";
    String PARAM_AUTO_PLACE = "ap"; 
    String PARAM_PLACE_TO = "plto";
    String PARAM_SPEED = "spd";
    String PARAM_COURSE = "crs";
    String PARAM_REASON_ID = "rid";
    String PARAM_HAS_99 = "has99";
    String PARAM_MY_99 = "m99";
    String PARAM_PRIORITY = "priority";
    String PARAM_PRIORITY_BUY_PRICE = "priority_buy_price";
    String PARAM_AUTO_ACCEPT_DISTANCE = "aad";
    String PARAM_PRIORITY_BUY_DAYS = "priority_buy_days";
    String PARAM_PRIORITY_STARTS = "priority_starts";
    String PARAM_WITHOUT_PRIORITY = "wop";
    String PARAM_FARAWAY_PRICE = "fwp";
    String PARAM_FORBIDDEN_APPS = "fa";
    String PARAM_FORBIDDEN_APPS_MESSAGE = "fam";

    String PARAM_NEXT_ORDER_ID = "noid";
    
    String PARAM_APP_TYPE = "app";

    String PARAM_VALUE = "value";

    /**
     * The taximeter keys do not share one prefix. "server-time", "per-km-prices", "via-addr-price"
     * and "via-addr-priced-max-count" lack "tax-", so selecting keys by "tax-" misses these four.
     */
    String PARAM_TAXIMETER_TIME = "server-time";
    String PARAM_TAXIMETER_STAND_MAX_SPEED = "tax-stand-max-speed";
    String PARAM_TAXIMETER_STAND_BUFFER_TIME_SEC = "tax-stand-buffer-time";
    String PARAM_TAXIMETER_MOVE_PER_KM_PRICES = "per-km-prices";
    String PARAM_TAXIMETER_JAM_MAX_SPEED = "tax-jam-max-speed";
    String PARAM_TAXIMETER_JAM_BUFFER_TIME_SEC = "tax-jam-buffer-time";
    String PARAM_TAXIMETER_JAM_PRICE_PER_MIN = "tax-jam-price-per-min";
    String PARAM_TAXIMETER_FREE_TIME = "tax-free-time";
    String PARAM_TAXIMETER_FREE_STAND_TIME = "tax-free-stand-time";
    String PARAM_TAXIMETER_MOVE_PRICE_PER_KM = "tax-move-price-per-km";
    String PARAM_TAXIMETER_ORDER_PRICE_PER_MIN = "tax-order-price-per-min";
    String PARAM_TAXIMETER_STAND_PRICE_PER_MIN = "tax-stand-price-per-min";
    /**
     * "via-addr-price" is a prefix of the next key, "via-addr-priced-max-count".
     */
    String PARAM_TAXIMETER_VIA_ADDRESS_PRICE = "via-addr-price";
    String PARAM_TAXIMETER_VIA_ADDRESS_PRICED_MAX_COUNT = "via-addr-priced-max-count";
    String PARAM_TAXIMETER_FREE_ORDER_TIME = "tax-free-order-time";
    String PARAM_TAXIMETER_START_VALUE = "tax-start-value";
    String PARAM_TAXIMETER_FREE_DISTANCE_KM = "tax-free-distance";

    String PARAM_CALL_ID = "cid";
    String PARAM_RECEIVER_CALL_NAME = "rcn";
    String PARAM_ARRIVE_TIME = "atime";
    String PARAM_ALL_TIME = "at";
    String PARAM_END_DT = "end-dt";
    String PARAM_START_DT = "start-dt";
    String PARAM_TIME = "t";
    String PARAM_STAND = "stand";
    String PARAM_COMMAND = "c";
    String PARAM_LOC_DT = "ldt";
    String PARAM_COMMAND_MASK = "cmsk";
    String PARAM_RESERVED_ORDER = "rsvo";
    String PARAM_RESERVED_ORDERS_COUNT = "rsvc";
    String PARAM_BONUSES = "bns";
    String PARAM_BALANCE = "balance";
    String PARAM_BONUS_BALANCE = "b-balance";

    String PARAM_IS_PRS = "prs";
    String PARAM_IS_TAX = "tax";
    String PARAM_IS_CREDIT = "cr";
    String PARAM_IS_LIGHT = "il";
    String PARAM_IS_RUSH = "rush";
    String PARAM_PACKAGE_NAME = "pkg-name";
    String PARAM_SUM = "sum";
    String PARAM_SERVICE_ID = "sid";
    String PARAM_CONFIRM_ORDER_TIME = "cot";

    String PARAM_MOBILE_DEVICE_STATE = "devstate";
    String PARAM_PUSH_ID = "pushid";
    /**
     * "dc" is also the value of COMMAND_DISTRIBUTED_CALLS.
     */
    String PARAM_DISTRIBUTED_CALLS_COUNT = "dc";
    String PARAM_ANNOUNCEMENT_NOTIFICATIONS_COUNT = "anncnt";
    String PARAM_ANNOUNCEMENT_NOTIFY_ID = "annid";
    String PARAM_SOUND_NOTIFICATIONS_COUNT = "sncnt";
    String PARAM_SOUND_NOTIFY_ID = "snid";
    String PARAM_READ = "rd";

    String PARAM_DISTRIBUTED_CALL_MODE = "dcm";
    String PARAM_DISTRIBUTED_CALL_STATE = "call-state";

    /**
     * "dcf" is a prefix of the command string "dcfor".
     */
    String PARAM_DISTRIBUTED_FOREIGN_CALLS_COUNT = "dcf";

    String PARAM_MASKED_PAN = "mp";
    String PARAM_CREDIT_NUMBER = "crn";
    String PARAM_REGION = "rgn";
    String PARAM_DEST_REGION = "drgn";
    String PARAM_STATE_ID = "stid";
    /**
     * Equal to PARAM_DIR_STREET.
     */
    String PARAM_DEST_STREET = "dstr";
    
    String PARAM_START_CLIENT_WAITING_TIME = "scwt";
    
    String PARAM_PLACE_NUM = "pln";
    String PARAM_PLACE_NUM2 = "pln2";

    String PARAM_IDS = "ids";
    String PARAM_REASON = "rsn";
    String PARAM_CARGO = "crg";
    String PARAM_CARGO_CAR_CLASS_ID = "cclid";
    String PARAM_CARGO_CAR_TYPE_ID = "ctpid";
    String PARAM_CARGO_TYPE_ID = "ctid";
    
    String PARAM_EDITABLE = "editable";

    String PARAM_SBOL = "sbol";
    String PARAM_TERM_URL = "termurl";
    String PARAM_PA_REQ = "pareq";
    String PARAM_REDIRECT_URL = "rurl";
    String PARAM_ALT_URI = "alt-uri";
    String PARAM_EXPIRY_DATE = "ed";

    String PARAM_CLIENT_PENALTY = "clp";
    String PARAM_OVERPRICE = "op";
    String PARAM_FROM = "from";

    String PARAM_PHOTO = "photo";
        
    String PARAM_LIGHTNING = "ltng";
    
    String PARAM_INTERCITY_DISTANCE = "icd";
    String PARAM_SERVICE_OVERPRICE = "sop";
    String PARAM_SERVICE_TAX = "stax";
    
    String PARAM_CLIENT_DISCOUNT = "cldscnt";
    String PARAM_URI_PATTERN = "uri-pattern";
    
    String PARAM_WORK_TIME = "wt";
    String PARAM_HOURS_COUNT = "hcnt";
    String PARAM_LAST_TIME = "lt";    
}
