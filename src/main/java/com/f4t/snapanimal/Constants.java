/*
 * Keeps the app's shared names and numbers in one holder that cannot be instantiated: table and
 * field names, date patterns, preference keys, intent extra and broadcast action strings, mode and
 * status codes, time units and base addresses. Most members are compile-time constants. The
 * non-final public statics (username, the current token strings, the credentials, the client name
 * strings, isavailabile and running) are mutable process-wide state that any class can read or
 * overwrite. parseLocation turns a location header into a numeric id, reporting parse failures to
 * Crashlytics and the log instead of throwing.
 */
package com.f4t.snapanimal;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Constants {

    public static final String TAG = "SnapAnimal";
    public static final String TEST_TABLE_NAME = "Animal";
    public static final String IMAGES_DIR = "images";
    public static final String THUMBNAILS_DIR = "thumbnails";
    public static final String dirTempScanImages="tempScanImages";
    public static final String dirFavourites="favourites";

    public static final String BUCKET_NAME = "snapanimal";
    public static final String BUCKET_REGION = "eu-central-1";

    public static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
    public static final String COGNITO_POOL_REGION = "eu-central-1";

    /**
     * ANIMAL_TABLE_NAME has the same text as TEST_TABLE_NAME, so both name the same table.
     */
    public static final String ANIMAL_TABLE_NAME = "Animal";
    public static final String FARM_TABLE_NAME = "Farm";
    public static final String PICTURE_TABLE_NAME = "Picture";


    public static final String FIELD_ID = "id";
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_NATID = "nationalAnimalId";

    /**
     * The DB patterns order fields from year down to second, so formatted strings sort in time
     * order as plain text. The display patterns put the day first, and DATETIME_FORMAT drops
     * seconds, so text parsed back from it loses them.
     */
    public static final String DATETIME_FORMAT_DB = "yyyy-MM-dd HH:mm:ss";
    public static final String DATETIME_FORMAT = "dd-MM-yyyy HH:mm";

    public static final String DATE_FORMAT_DB = "yyyy-MM-dd";
    public static final String DATE_FORMAT = "dd-MM-yyyy";

    public static final int MAX_IMAGES_PER_DIRECTION = 8;
    public static final int pageSize=50;

    public static final String SHARED_VIDEO_DURATION = "SHARED_VIDEO_DURATION";
    public static final String SHARED_PICTURE_SIZE = "SHARED_PICTURE_SIZE";
    public static final String SHARED_VIDEO_QUALITY = "SHARED_VIDEO_QUALITY";
    public static final String SHARED_SYNC_LIMITED_SHOW_AGAIN = "SHARED_SYNC_LIMITED_SHOW_AGAIN";
    /**
     * Each token is paired with its own expiration-time key, so a token and its expiry are read
     * and written separately.
     */
    public static final String SHARED_REFRESH_TOKEN = "SHARED_REFRESH_TOKEN";
    public static final String SHARED_REFRESH_TOKEN_EXPIRATION_TIME = "SHARED_REFRESH_TOKEN_EXPIRATION_TIME";
    public static final String SHARED_ACCESS_TOKEN = "SHARED_ACCESS_TOKEN";
    public static final String SHARED_ACCESS_TOKEN_EXPIRATION_TIME = "SHARED_ACCESS_TOKEN_EXPIRATION_TIME";

    public static final String SHARED_LAST_SYNC_TIME =  "SHARED_LAST_SYNC_TIME";
    public static final String SHARED_LAST_UPDATE_TIME =  "SHARED_LAST_UPDATE_TIME";
    public static final String SHARED_USE_SD_CARD = "SHARED_USE_SD_CARD";
    public static final String SHARED_REMINDER_SEX = "SHARED_REMINDER_SEX";
    public static final String SHARED_REMINDER_SPECIE = "SHARED_REMINDER_SPECIE";
    public static final String SHARED_REMINDER_FARM = "SHARED_REMINDER_FARM";
    public static final String SHARED_REMINDER_BIRTH = "SHARED_REMINDER_BIRTH";
    public static final String SHARED_EMAIL = "SHARED_EMAIL";
    /**
     * SHARED_USERNAME and SHARED_USER_NAME differ only by an underscore, so they are distinct
     * keys: a value stored under one is not found under the other.
     */
    public static final String SHARED_USERNAME = "SHARED_USERNAME";
    public static final String SHARED_USER_ID = "SHARED_USER_ID";
    public static final String SHARED_USER_NAME = "SHARED_USER_NAME";
    public static final String SHARED_USER_FIRST_NAME = "SHARED_USER_FIRST_NAME";
    public static final String SHARED_USER_LAST_NAME = "SHARED_USER_LAST_NAME";

    public static final String PREF_LAST_USED_ACCOUNT = "pref_last_used_account";
    /**
     * Sort-order codes used as plain ints, with 0 for descending edit time and 1 for ascending.
     */
    public static final int ORDER_BY_EDIT_TIME_DESC =0;
    public static final int ORDER_BY_EDIT_TIME_ASC = 1;

    /**
     * Status codes are 1, 3, 4 and 5, not a contiguous run, so they cannot serve as array indexes
     * or a loop range.
     */
    public static final int ITEM_STATUS_NEW = 1;
    public static final int ITEM_STATUS_MODIFIED = 3;
    public static final int ITEM_STATUS_DELETED = 4;
    public static final int ITEM_STATUS_UPLOADED = 5;

    /**
     * Quality codes rise from 0 to 6 in the same order as the resolutions in their names, so a
     * larger code always means a higher cap.
     */
    public static final int VIDEO_QUALITY_LOWEST = 0;
    public static final int VIDEO_QUALITY_MAX_QVGA = 1;
    public static final int VIDEO_QUALITY_MAX_480P = 2;
    public static final int VIDEO_QUALITY_MAX_720P = 3;
    public static final int VIDEO_QUALITY_MAX_1080P = 4;
    public static final int VIDEO_QUALITY_MAX_2160P = 5;
    public static final int VIDEO_QUALITY_HIGHEST = 6;

    /**
     * Durations equal 30, 60 and 90 times TIME_SEC.
     */
    public static final int VIDEO_DURATION_SHORT = 30000;
    public static final int VIDEO_DURATION_MEDIUM = 60000;
    public static final int VIDEO_DURATION_LONG = 90000;

    public static final String REGISTRATION_STATUS = "REGISTRATION_STATUS";
    public static final String REGISTRATION_STATUS_NEW = "NEW";

    /**
     * Scan and snap modes use 10 and 11, which do not overlap the 0 and 1 used by the camera, HDR
     * and flash codes.
     */
    public static final int SCAN_MODE = 10;
    public static final int SNAP_MODE = 11;

    public static final int HDR_MODE_OFF = 0;
    public static final int HDR_MODE_ON = 1;

    public static final int CAMERA_MODE_PICTURE = 0;
    public static final int CAMERA_MODE_VIDEO = 1;

    public static final int FLASH_MODE_OFF = 0;
    public static final int FLASH_MODE_ON_AUTO = 1;
    public static final int FLASH_MODE_ON = 2;
    public static final int FLASH_MODE_TORCH = 3;

    public static final String INTENT_ID = "intent_id";
    public static final String INTENT_SHOT_MODE = "intent_shot_mode";
    public static final String INTENT_MODE= "intent_mode";
    public static final String INTENT_FILTER= "intent_filter";
    public static final String INTENT_IS_NEW= "intent_is_new";
    public static final String INTENT_CURRENT_DIRECTION= "intent_current_direction";

    public static final String INTENT_SEARCH_FARM= "INTENT_SEARCH_FARM";
    public static final String INTENT_SEARCH_SPECIE= "INTENT_SEARCH_SPECIE";
    public static final String INTENT_SEARCH_SPECIE_NAME= "INTENT_SEARCH_SPECIE_NAME";
    public static final String INTENT_SEARCH_STATUS= "INTENT_SEARCH_STATUS";
    public static final String INTENT_SEARCH_SEX= "INTENT_SEARCH_SEX";
    public static final String INTENT_SEARCH_NAME= "INTENT_SEARCH_NAME";
    public static final String INTENT_SEARCH_NATIONALID= "INTENT_SEARCH_NATIONALID";
    public static final String INTENT_SEARCH_ANIMALID = "INTENT_SEARCH_ANIMALID";

    public static final String INTENT_SEARCH_ORDER= "INTENT_SEARCH_ORDER";

    public static final String INTENT_SYNC_ANIMAL= "INTENT_SYNC_ANIMAL";

    public static final String INTENT_ITEM_ID= "INTENT_ITEM_ID";
    public static final String INTENT_ITEM_NAME= "INTENT_ITEM_NAME";

    /**
     * The account type string is the same as the package name.
     */
    public static final String ARG_ACCOUNT_TYPE = "com.f4t.snapanimal";
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public static final String ARG_AUTH_TYPE = "full_access";

    public static final String DEFAULT_SCOPE = "offline_access";
    public static final String DEFAULT_CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String DEFAULT_GRANT_TYPE_REFRESH = "refresh_token";

    /**
     * These client names are not final, so code elsewhere can reassign them at runtime.
     */
    public static String httpClientSync = "httpClientSync";
    public static String httpClientSyncPhaid = "httpClientSyncPhaid";

    /**
     * Starts empty and is mutable, so every reader sees the value last assigned anywhere in the
     * process.
     */
    public static String username= "";

    /**
     * Direction codes are left 1, front 2, right 3, foto 5, video 10 and pref 20. ALL is -1,
     * outside every other value, so it cannot clash with a real direction.
     */
    public static final int PICTURE_DIRECTION_VIDEO = 10;
    public static final int PICTURE_DIRECTION_FRONT = 2;
    public static final int PICTURE_DIRECTION_LEFT = 1;
    public static final int PICTURE_DIRECTION_RIGHT = 3;
    public static final int PICTURE_DIRECTION_PREF = 20;
    public static final int PICTURE_DIRECTION_FOTO = 5;
    public static final int PICTURE_DIRECTION_ALL = -1;


    public static final String PRIMARY_CHANNEL =  "default";
    public static final String START_FOREGROUND_SERVICE =    "START_FOREGROUND_SERVICE";
    public static final String STOP_FOREGROUND_SERVICE =    "STOP_FOREGROUND_SERVICE";
    public static final String BROADCAST_ACTION_START = "broadcast_action_start";
    public static final String BROADCAST_ACTION_ITEM_DONE = "broadcast_action_item_done";
    public static final String BROADCAST_ACTION_START_THUMB_CREATION = "broadcast_action_start_thumb_creation";
    public static final String BROADCAST_ACTION_END_THUMB_CREATION = "broadcast_action_end_thumb_creation";
    public static final String BROADCAST_ACTION_IGNORE_THUMB_CREATION ="broadcast_action_ignore_thumb_creation";
    public static final String BROADCAST_ACTION_DONE_THUMB_CREATION = "broadcast_action_done_thumb_creation";
    public static final String BROADCAST_ACTION_DONE_DOWNLOAD_LANGUAGES = "BROADCAST_ACTION_DONE_DOWNLOAD_LANGUAGES";

    public static final String BROADCAST_ACTION_DONE = "broadcast_action_done";
    public static final String BROADCAST_ACTION_DONE_ALL = "broadcast_action_done_all";
    public static final String BROADCAST_ACTION_DONE_ITEM = "broadcast_action_done_item";
    public static final String BROADCAST_ACTION_DONE_FARM = "broadcast_action_done_farm";
    public static final String BROADCAST_ACTION_UPLOAD_DONE= "broadcast_action_upload_done";
    public static final String BROADCAST_ACTION_ERROR= "broadcast_action_error";
    public static final String BROADCAST_ACTION__LIMIT= "broadcast_action__limit";

    /**
     * The tokens start as empty strings, not null, so String methods can be called on them before
     * any value is assigned.
     */
    public static String currentToken = "";
    public static String currentRefreshToken = "";
    public static String currentTokenPhaid = "";
    public static String phaidUsername = "YOUR_PHAID_USERNAME";
    public static String phaidPassword = "YOUR_PHAID_PASSWORD";

    /**
     * The time units are long values derived from one another. For example, 30 * TIME_DAY is
     * 2,592,000,000, which exceeds the int maximum of 2,147,483,647 but fits here because the
     * arithmetic stays in long.
     */
    public static final long TIME_SEC  = 1000;
    public static final long TIME_MIN  = (TIME_SEC* 60);
    public static final long TIME_HOUR = (TIME_MIN * 60);
    public static final long TIME_DAY = (TIME_HOUR * 24);


    public static final String URL_INFO = "https://www.company.example/legal-information";

    public static final String BASE_URL_PHAID="https://api.dev.example/";
    public static final String BASE_URL_F4T="https://fm.dev.example/";
    public static final String BASE_URL_SUITE="https://suite.dev.example/";
    public static final String URL_SUITE = "https://suite.dev.example";

    /**
     * Both flags start false and can be changed by any class.
     */
    public static boolean isavailabile = false;
    public static boolean running = false;
    /**
     * The raw resource ID is fixed when the app is built, so switching configuration means
     * changing this reference and rebuilding.
     */
    public static final int auth_config = R.raw.auth_config_dev;

    /**
     * The private constructor stops instantiation, so every member is reached statically.
     */
    private Constants() {}

    /**
     * Fields in an interface are implicitly public static final, so these are constants reachable
     * as Constants.OperationMode.ALL and READ.
     */
    public interface OperationMode{
        public static final String ALL = "ALL";
        public static final String READ= "READ";

    }

    /**
     * Returns the number after the last "/" in the header. "items/42" gives 42, and "items/42/"
     * also gives 42 because split drops trailing empty strings. Null or empty input gives 0.
     */
    public static long parseLocation(String locationHeader) {
        long id = 0;
        if (locationHeader != null && !locationHeader.isEmpty()) {
            // extracting id
            String[] urls = locationHeader.split("/");
            // An input made only of slashes, such as "/" or "///", splits into an empty array.
            // This guard keeps urls[-1] from being read.
            if (urls.length == 0)
                return 0;
            try {
                // A non-numeric last segment, such as the one in "items/abc", throws
                // NumberFormatException here. So does a single segment with no slash, such as
                // "abc".
                id = Long.parseLong(urls[urls.length - 1]);
            } catch (Exception ex) {
                // The failure is recorded and logged, and id stays 0, so callers receive 0 both
                // when there is no header and when parsing fails.
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.e(Constants.TAG, ex.toString(), ex);
            }
        }
        return id;
    }
}
