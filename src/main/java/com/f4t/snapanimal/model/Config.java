/*
 * Stores app settings as rows keyed by a string id, each row holding a long, an int and a string
 * value slot plus a language id, persisted in the default Realm. The static helpers each open the
 * default Realm, look up the row whose id equals the key, copy one slot out with a fallback when
 * the row is missing, and close the Realm again. Writers build a new unmanaged Config for the key
 * and upsert it in a transaction of their own, so they must not run while a transaction on the
 * default Realm is already open on the same thread. Named accessors such as last used farm, guide
 * visibility and network mode are thin wrappers over these helpers.
 */
package com.f4t.snapanimal.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Config extends RealmObject {


    //Configurazione
    @PrimaryKey
    private String id; //Key
    /**
     * Long slot, read and written by getValue and setValue and by the network mode helpers; a
     * missing key reads as -1.
     */
    private long valueId; //Value
    private int valueInt; //Value
    private long langId; //ID della tabella langauge relativa ad una configurazione.
    private String valueString; //Value

    //KEY
    public final static String KEY_LAST_ACCESS = "KEY_LAST_ACCESS";
    /**
     * The stored row id is the string value, not the constant name, so changing a value such as
     * LastUsedFarm leaves rows written under the old text unreachable.
     */
    private final static String KEY_LASTUSEDFARM = "LastUsedFarm";
    private final static String KEY_LASTUSED_ANIMAL = "LastUsedAnimal";
    private final static String Key_LastUpdateFarmList = "LastUpdateFarmList";
    public final static String KEY_STATIC_DATA_UPDATE = "KEY_STATIC_DATA_UPDATE";
    public final static String KEY_LAST_ACQUISITION = "KEY_LAST_ACQUISITION";
    private static final String KEY_NETWORK_MODE = "KEY_NETWORK_MODE";
    public final static String KEY_USER_ADMIN1 = "KEY_USER_ADMIN1";
    public final static String KEY_INFOGRAPHIC_DONE = "KEY_INFOGRAPHIC_DONE";
    public final static String KEY_USER_ADMIN2 = "KEY_USER_ADMIN2";
    public final static String KEY_USER_ADMIN3 = "KEY_USER_ADMIN3";
    public final static String KEY_DEFAULT_WEIGHT_UNIT = "KEY_DEFAULT_WEIGHT_UNIT";
    public final static String KEY_DEFAULT_LENGTH_UNIT = "KEY_DEFAULT_LENGTH_UNIT";
    public final static String KEY_DEFAULT_VOLUME_UNIT = "KEY_DEFAULT_VOLUME_UNIT";
    public final static String KEY_DEFAULT_SURFACE_UNIT = "KEY_DEFAULT_SURFACE_UNIT";
    public final static String KEY_DEFAULT_TIME_UNIT = "KEY_DEFAULT_TIME_UNIT";
    public final static String KEY_DEFAULT_CURRENCY = "KEY_DEFAULT_CURRENCY";


    public final static String KEY_SHOW_GUIDE = "KEY_SHOW_GUIDE";
    private final static String Key_LastUpdateStaticData = "LastUpdateStaticData";
    public final static String KEY_LAST_ALERT = "KEY_LAST_ALERT";
    public final static String KEY_LAST_IDENTIFICATION = "KEY_LAST_IDENTIFICATION";
    public final static String KEY_LANGUAGE = "Language";
    public final static String KEY_LANGUAGE2 = "Language2";
    public final static String KEY_LANGUAGE_LIST_UPDATE = "KEY_LANGUAGE_LIST_UPDATE";

    public static final String KEY_USER_MOBILE_NUMBER = "KEY_USER_MOBILE_NUMBER";
    public static final String KEY_USER_MOBILE_CODE = "KEY_USER_MOBILE_CODE";
    public static final String KEY_USER_PHONE_NUMBER = "KEY_USER_PHONE_NUMBER";
    public static final String KEY_USER_PHONE_CODE = "KEY_USER_PHONE_CODE";
    public static final String KEY_USER_FIRSTNAME = "KEY_USER_FIRSTNAME";
    public static final String KEY_USER_LASTNAME = "KEY_USER_LASTNAME";
    public static final String KEY_USER_USERNAME = "KEY_USER_USERNAME";
    public static final String KEY_USER_EMAIL = "KEY_USER_EMAIL";
    public static final String KEY_USER_ADDRESS = "KEY_USER_ADDRESS";
    public static final String KEY_USER_LAT = "KEY_USER_LAT";
    public static final String KEY_USER_LON = "KEY_USER_LON";
    public static final String KEY_USER_PLACE_ID = "KEY_USER_PLACE_ID";
    public static final String KEY_USER_LOCATION = "KEY_USER_LOCATION";
    public static final String KEY_USER_COUNTRY = "KEY_USER_COUNTRY";
    public static final String KEY_USER_ZIP = "KEY_USER_ZIP";
    public static final String KEY_USER_ID = "KEY_USER_ID";
    public static final String KEY_USER_PHOTO_URL = "KEY_USER_PHOTO_URL";
    public static final String KEY_USER_UPDATE_ON = "KEY_USER_UPDATE_ON";

    public final static String KEY_USER_INFO_UPDATE = "KEY_USER_INFO_UPDATE";
    public final static String KEY_USER_UNIT_UPDATE = "KEY_USER_UNIT_UPDATE";
    public final static String KEY_USER_PLACE_UPDATE = "KEY_USER_PLACE_UPDATE";
    /**
     * Network mode codes kept in the long slot; only the offline code is tested when reading, so
     * any other stored number counts as online.
     */
    private final static long NETWORK_MODE_ONLINE = 1;
    private final static long NETWORK_MODE_OFFLINE = 2;

    public String getId() {
        return id;
    }


    public void setId(String key) {
        this.id = key;
    }

    public long getValue() {
        return valueId;
    }

    public void setValue(long value) {
        this.valueId = value;
    }

    public int getValueInt() {
        return valueInt;
    }

    public void setValueInt(int value) {
        this.valueInt = value;
    }
    public long getLangId() {
        return langId;
    }

    public void setLangId(long langId) {
        this.langId = langId;
    }

    @Override
    public String toString() {
        // Shows only the long slot, so a setting written through the int or string helpers prints
        // as its key and 0.
        return id + " -> " + valueId;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }


    /**
     * Upserts by primary key, so an existing row with the same id is replaced with every field of
     * this unmanaged object, including slots left at 0 or null.
     */
    private void save(Realm realm) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(this);
        realm.commitTransaction();
    }

    public static boolean isHideGuide() {
        // Guide visibility lives in the int slot: 1 means shown, 0 hidden; a missing row falls
        // back to 1, so the guide counts as shown until setHideGuide(true) stores 0.
        return getKeyIntValue(KEY_SHOW_GUIDE, 1) == 0;
    }

    public static void setHideGuide(boolean hideGuide) {
        if (!hideGuide) {
            setKeyIntValue(KEY_SHOW_GUIDE, 1);
        } else {
            setKeyIntValue(KEY_SHOW_GUIDE, 0);
        }
    }

    public static int getKeyIntValue(String key) {
        return getKeyIntValue(key, -1);
    }

    /**
     * Example: a key never written returns defaultValue, while a key written only through
     * setKeyValue returns 0, because that writer stores a fresh object whose int slot is 0.
     */
    public static int getKeyIntValue(String key, int defaultValue) {
        Realm realm = Realm.getDefaultInstance();
        Config c = realm.where(Config.class).equalTo("id", key).findFirst();
        // The value is copied into a local before close, since a Realm-managed object must not be
        // read after its Realm is closed.
        final int value = c != null ? c.getValueInt() : defaultValue;
        realm.close();
        return value;
    }

    public static void setKeyIntValue(String key, int value) {
        Realm realm = Realm.getDefaultInstance();
        // Because a new object is upserted, the long and string slots of this key are overwritten
        // with 0 and null.
        Config cf = new Config();
        cf.setId(key);
        cf.setValueInt(value);
        cf.save(realm);
        realm.close();
    }

    public static long getKeyValue(String key) {
        Realm realm = Realm.getDefaultInstance();
        Config c = realm.where(Config.class).equalTo("id", key).findFirst();
        // -1 marks a missing key, so a stored -1 cannot be told apart from an absent row.
        final long value = c != null ? c.getValue() : -1;
        realm.close();
        return value;
    }

    public static void setKeyValue(String key, long value) {
        Realm realm = Realm.getDefaultInstance();
        Config cf = new Config();
        cf.setId(key);
        cf.setValue(value);
        cf.save(realm);
        realm.close();
    }

    public static String getKeyStringValue(String key) {
        Realm realm = Realm.getDefaultInstance();
        Config c = realm.where(Config.class).equalTo("id", key).findFirst();
        // A missing row gives an empty string, but a row written by the int or long setter holds
        // null here, so callers can still receive null.
        final String value = c != null ? c.getValueString() : "";
        realm.close();
        return value;
    }



    public static void setKeyStringValue(String key, String value) {
        Realm realm = Realm.getDefaultInstance();
        Config cf = new Config();
        cf.setId(key);
        cf.setValueString(value);
        cf.save(realm);
        realm.close();
    }


    public static long getLastUsedFarm() {
        return getKeyValue(KEY_LASTUSEDFARM);
    }

    public static void setLastUsedFarm(long farmId) {
        setKeyValue(KEY_LASTUSEDFARM, farmId);
    }

    public static String getLastUsedAnimal() {
        return getKeyStringValue(KEY_LASTUSED_ANIMAL);
    }

    public static void setLastUsedAnimal(String animalId) {
        setKeyStringValue(KEY_LASTUSED_ANIMAL, animalId);
    }

    /**
     * Clears by storing an empty string rather than deleting the row, which reads the same as a
     * row that was never written.
     */
    public static void removeLastUsedAnimal() {
        setKeyStringValue(KEY_LASTUSED_ANIMAL, "");
    }

    public static boolean isModeOnline() {

        Realm realm = Realm.getDefaultInstance();
        Config cn = realm.where(Config.class).equalTo("id", KEY_NETWORK_MODE).findFirst();
        // Starts at the online code so that a missing row reads as online.
        long value = NETWORK_MODE_ONLINE;

        if (cn != null)
            value = cn.getValue();

        realm.close();
        // Online unless explicitly set offline
        return value != NETWORK_MODE_OFFLINE;
    }

    private static void setNetworkOnline() {
        setNetworkMode(NETWORK_MODE_ONLINE);
    }

    private static void setNetworkOffline() {
        setNetworkMode(NETWORK_MODE_OFFLINE);
    }

    /**
     * Writes the mode into the long slot of the network mode row; like the other writers it
     * replaces the whole row.
     */
    private static void setNetworkMode(long value) {
        Realm realm = Realm.getDefaultInstance();
        Config cf = new Config();
        cf.setId(KEY_NETWORK_MODE);
        cf.setValue(value);
        cf.save(realm);
        realm.close();
    }
}
