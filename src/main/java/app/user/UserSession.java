/*
 * Static front for the app's stored preferences: sound and gameplay switches, sticker options, the
 * logged-in user's profile and settings, JSON documents and the user's relations. The profile is
 * stored field by field under "UserProfile:" keys and held in cachedProfile, so readProfile reads
 * storage only until a valid profile is cached. saveRelations stores the relations JSON and
 * rebuilds two in-memory views of it: the id list returned by readRelationIds and a map of
 * profiles by id. Both stay empty until it runs.
 */
package app.user;

import android.content.SharedPreferences;

import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import com.lorlemex.loto.util.beans.internal.UserRelation;
import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.lorlemex.loto.util.storage.BeanStoreManager;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import util.ReflectionJsonMapper;

import settings.DeviceSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class UserSession extends DeviceSettings {

    /**
     * Null until readProfile or saveProfile fills it; readProfile resets it to null when the
     * stored id is 0 or the token is missing, and BeanStoreManager.putUserProfile when it stores one.
     */
    public static UserProfile cachedProfile;

    /**
     * Replaced by a new list on each saveRelations call, so a list handed out earlier by
     * readRelationIds is not changed by this class afterwards.
     */
    private static ArrayList<Long> relationIds = new ArrayList<Long>();
    /**
     * Filled by cacheProfile; saveRelations clears it first, then adds the kept relations and the
     * user's own profile.
     */
    private static HashMap<Long, BaseUserProfile> profilesById = new HashMap<Long, BaseUserProfile>();

    //region Boolean operations
    public static boolean isMusicOn() {
        return prefs.getBoolean("gameplay:music");
    }

    public static boolean isRated() {
        return prefs.getBoolean("common:rated");
    }

    /**
     * The stored key records whether sound is on, so both mute methods invert it:
     * setSoundMuted(true) stores false.
     */
    public static boolean isSoundMuted() {
        return !prefs.getBoolean("gameplay:sound");
    }

    public static boolean isSpeechOn() {
        return prefs.getBoolean("gameplay:speech");
    }

    //endregion

    //region Simple setters and getters
    public static int readInt(String key) {
        return prefs.getInt(key);
    }

    public static long readLong(String key) {
        return prefs.getLong(key);
    }

    public static String readString(String key) {
        return prefs.getString(key);
    }

    public static boolean readBoolean(String key) {
        return prefs.getBoolean(key);
    }

    public static void removeKey(String key) {
        prefs.remove(key);
    }

    public static void writeInt(String key, int value) {
        prefs.putInt(key, value);
    }

    public static void writeLong(String key, long value) {
        prefs.putLong(key, value);
    }

    public static void writeString(String key, String value) {
        prefs.putString(key, value);
    }

    public static void writeBoolean(String key, boolean value) {
        prefs.putBoolean(key, value);
    }
    //endregion

    private static void applyDefaults() {
        // Only prizes is set here; the other fields keep the values a new UserSettings starts
        // with.
        UserSettings us = new UserSettings();
        us.prizes = true;
        saveSettings(us);

        setShowCheckedBarrels(true);
    }

    public static void setMusicOn(boolean value) {
        prefs.putBoolean("gameplay:music", value);

    }

    public static void setPushDisabled(boolean value) {
        prefs.putBoolean("common:push_disabled", value);
    }

    public static void setRated(boolean value) {
        prefs.putBoolean("common:rated", value);
    }

    public static void setSoundMuted(boolean value) {
        prefs.putBoolean("gameplay:sound", !value);
    }

    public static void setSpeechOn(boolean value) {
        prefs.putBoolean("gameplay:speech", value);
    }

    //region User profile operations
    public static void saveProfile(UserProfile profile) {

        // All fields go through one editor and apply, which updates memory at once and writes to
        // disk in the background.
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();

        prefsPrivateEditor.putLong("UserProfile:id", profile.id);
        prefsPrivateEditor.putString("UserProfile:name", profile.name);
        prefsPrivateEditor.putString("UserProfile:avatar", profile.avatar);
        prefsPrivateEditor.putLong("UserProfile:currency1", profile.currency1);
        prefsPrivateEditor.putLong("UserProfile:currency2", profile.currency2);
        prefsPrivateEditor.putLong("UserProfile:games_all", profile.games_all);
        prefsPrivateEditor.putLong("UserProfile:games_profit", profile.games_profit);
        prefsPrivateEditor.putInt("UserProfile:badgeId", profile.badgeId);
        prefsPrivateEditor.putString("UserProfile:badge", profile.badge);
        prefsPrivateEditor.putBoolean("UserProfile:premium", profile.premium);
        prefsPrivateEditor.putString("UserProfile:token", profile.token);
        prefsPrivateEditor.putBoolean("UserProfile:online", profile.online);

        prefsPrivateEditor.apply();

        // Makes the saved object the cache that readProfile and readToken return, and clears
        // BeanStoreManager's own cached copy.
        cachedProfile = profile;
        BeanStoreManager.cachedProfile = null;
    }

    public static void saveRelations(JSONArray relations) {
        // The raw array is stored before parsing, so readRelations sees it even if parsing below
        // throws.
        prefs.putString("user:relations", relations.toJSONString());

        long userId = currentUserId();
        ArrayList<UserRelation> list = parseRelations(relations);

        ArrayList<Long> ids = new ArrayList<Long>();
        profilesById.clear();

        UserRelation relation;
        boolean relationValue;
        for(int i = 0; i < list.size();i++) {
            relation = list.get(i);
            relationValue = relation.state;
            // Keeps relations whose state is true, and those with a false state only when the
            // current user started them, since && binds tighter than ||. A false-state relation
            // started by someone else is skipped.
            if (!relationValue && relation.initiator == userId || relationValue) {
                ids.add(relation.id);
                UserSession.cacheProfile(relation);
            }
        }

        // The user's own id is added last on every call, so the list is never empty once this has
        // run.
        ids.add(userId);
        // With no stored id or token readProfile returns null, and there is no own profile to
        // cache.
        UserProfile own = readProfile();
        if (own != null) {
            cacheProfile(own);
        }

        relationIds = ids;
    }

    public static void saveDocument(String key, JSONObject document) {
        writeString(key, document.toJSONString());
    }

    public static void saveSettings(UserSettings settings) {

        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();

        prefsPrivateEditor.putInt("UserSettings:bet", settings.bet);
        prefsPrivateEditor.putInt("UserSettings:speed", settings.speed);
        prefsPrivateEditor.putString("UserSettings:mode", settings.mode);
        prefsPrivateEditor.putInt("UserSettings:users", settings.users);
        prefsPrivateEditor.putBoolean("UserSettings:prizes", settings.prizes);

        prefsPrivateEditor.apply();
    }

    public static void setShowCheckedBarrels(boolean value) {
        prefs.putBoolean("gameplay:showcheckedbarrels", value);
    }

    /**
     * Never returns null: a missing key, text that json-simple can't parse, or a value that isn't
     * an object all give an empty JSONObject.
     */
    public static JSONObject loadDocument(String key) {
        String data = readString(key);

        JSONObject json = new JSONObject();
        if (data != null) {
            Object obj = JSONValue.parse(data);
            if (obj != null && obj instanceof JSONObject) {
                json = (JSONObject) obj;
            }
        }
        return json;
    }

    public static void setChatLocale(String code) {
        prefs.putString("chat:locale", code);
    }

    public static String readToken() {
        // Prefers the cached profile's token, even when it is null; storage is read only when
        // nothing is cached.
        if (cachedProfile != null) {
            return cachedProfile.token;
        }
        return prefs.getString("UserProfile:token");
    }

    public static int readWinCount() {
        return prefs.getInt("gameplay:wincount");
    }

    public static String readChatLocale() {
        String ret = prefs.getString("chat:locale");
        // Falls back to defaultLocale when no locale was ever stored.
        return ret == null ? defaultLocale() : ret;
    }

    public static UserProfile readProfile() {
        if (cachedProfile != null) {
            return cachedProfile;
        }

        // The new object becomes the cache before its fields are read, and is dropped again below
        // when invalid.
        cachedProfile = new UserProfile();

        SharedPreferences preferencesPrivate = prefs.preferences();

        cachedProfile.id = preferencesPrivate.getLong("UserProfile:id", 0L);
        cachedProfile.name = preferencesPrivate.getString("UserProfile:name", null);
        cachedProfile.avatar = preferencesPrivate.getString("UserProfile:avatar", null);
        cachedProfile.currency1 = preferencesPrivate.getLong("UserProfile:currency1", 0);
        cachedProfile.currency2 = preferencesPrivate.getLong("UserProfile:currency2", 0);
        cachedProfile.games_all = preferencesPrivate.getLong("UserProfile:games_all", 0);
        cachedProfile.games_profit = preferencesPrivate.getLong("UserProfile:games_profit", 0);
        cachedProfile.badge = preferencesPrivate.getString("UserProfile:badge", null);
        cachedProfile.premium = preferencesPrivate.getBoolean("UserProfile:premium", false);
        cachedProfile.token = preferencesPrivate.getString("UserProfile:token", null);
        cachedProfile.online = preferencesPrivate.getBoolean("UserProfile:online", false);
        cachedProfile.badgeId = preferencesPrivate.getInt("UserProfile:badgeId", 0);

        // A profile counts as logged in only with a non-zero id and a token; otherwise null is
        // returned after defaults are applied, and the next call reads storage again.
        if (cachedProfile.id == 0 || cachedProfile.token == null) {
            cachedProfile = null;
            applyDefaults();
        }

        return cachedProfile;
    }

    public static ArrayList<Long> readRelationIds() {
        return relationIds;
    }

    public static ArrayList<UserRelation> readRelations() {
        String value = prefs.getString("user:relations");

        if (value == null) {
            return new ArrayList<UserRelation>();
        }

        // A stored value that doesn't parse to a JSON array makes this cast or the loop in
        // parseRelations throw.
        JSONArray list = (JSONArray) JSONValue.parse(value);
        return parseRelations(list);
    }

    public static UserSettings readSettings() {
        UserSettings settings = new UserSettings();

        SharedPreferences preferencesPrivate = prefs.preferences();

        // Defaults when nothing is saved: bet 0, mode "long", no prizes, speed 2 and 5 users.
        settings.bet = preferencesPrivate.getInt("UserSettings:bet", 0);
        settings.mode = preferencesPrivate.getString("UserSettings:mode", "long");
        settings.prizes = preferencesPrivate.getBoolean("UserSettings:prizes", false);
        settings.speed = preferencesPrivate.getInt("UserSettings:speed", 2);
        settings.users = preferencesPrivate.getInt("UserSettings:users", 5);

        return settings;
    }

    private static ArrayList<UserRelation> parseRelations(JSONArray list) {
        ArrayList<UserRelation> relations = new ArrayList<UserRelation>();

        for(Object data : list) {
            // Each array element is mapped onto a UserRelation by reflection; the list keeps the
            // array's order.
            UserRelation relation = ReflectionJsonMapper.toObject(UserRelation.class, data);
            relations.add(relation);
        }

        return relations;
    }
//endregion

    public static void incrementWinCount() {
        // Reads the stored count, adds one and writes it back; the counter lives only in
        // preferences.
        int count = prefs.getInt("gameplay:wincount");
        count++;
        prefs.putInt("gameplay:wincount", count);
    }


    public static int defaultStickerSize() {
        return 20;
    }

    public static int readStickerSize() {
        // Uses 20 from defaultStickerSize when no size has been stored.
        return prefs.getInt("stickers:size", defaultStickerSize());
    }

    public static void setStickerSize(int size) {
        prefs.putInt("stickers:size", size);
    }

    public static int readLastStickerCategory() {
        return prefs.getInt("stickers:lastcategory");
    }

    public static void setLastStickerCategory(int categoryId) {
        prefs.putInt("stickers:lastcategory", categoryId);
    }

    // Adds a user profile to the in-memory cache, keyed by its id.
    public static void cacheProfile(BaseUserProfile profile) {
        // A profile whose id is already present replaces the earlier entry.
        profilesById.put(profile.id, profile);
    }

    public static boolean isPushDisabled() {
        return prefs.getBoolean("common:push_disabled");
    }
}
