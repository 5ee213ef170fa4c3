/*
 * Persists the user's profile, settings, relations and gameplay flags in the inherited pmanager
 * store, with beans going through reflectionUtil and flags stored under fixed string keys. It also
 * keeps static in-memory state: the loaded profile, the relation ids and a map of user profiles by
 * id. Only putUserRelations rebuilds the ids and the map. Until it runs, getUserRelationIds is
 * empty and getUser sees only users passed to addUser.
 */
package com.lorlemex.loto.util.storage;

import com.lorlemex.loto.util.beans.internal.UserSettings;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.beans.user.UserRelation;
import util.ReflectionJsonMapper;
import app.user.UserSession;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.lorlemex.util.storage.BaseBeanStorage;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public class BeanStoreManager extends BaseBeanStorage {
    private static String TAG = BeanStoreManager.class.getSimpleName();

    public static UserProfile cachedProfile = null;
    private static ArrayList<Long> userRelationIds = new ArrayList<Long>();

    /**
     * Never written to pmanager, so after a restart it is empty until putUserRelations or addUser
     * fills it.
     */
    private static HashMap<Long, BaseUserProfile> usersHashMap = new HashMap<Long, BaseUserProfile>();


    public static UserProfile getUserProfile() {
        if (cachedProfile != null) {
            return cachedProfile;
        }

        cachedProfile = (UserProfile) reflectionUtil.getObject(pmanager, UserProfile.class);
        // A stored profile with id 0 counts as none: the cache is reset and the defaults are
        // written again on every such call.
        if (cachedProfile.id==0) {
            cachedProfile = null;
            setupDefaultSettings() ;
            return null;
        } else {
            return cachedProfile;
        }
    }


    /**
     * Called when no profile is stored; only prizes is set on the new UserSettings before it is
     * saved.
     */
    private static void setupDefaultSettings() {
        UserSettings settings = new UserSettings();
        settings.prizes = true;
        putUserSettings(settings);
        setCheckedBarrelsVisible(true); //кнопки зачеркивать всем по умолчанию
    }

    /**
     * Writes to storage first, then replaces the cache, so later getUserProfile calls return this
     * object without rereading; UserSession reads it anew.
     */
    public static void putUserProfile(UserProfile profile) {

        reflectionUtil.putObject(pmanager, profile);

        cachedProfile = profile;
        UserSession.cachedProfile = null;
    }

    public static UserSettings getUserSettings() {
        return (UserSettings) reflectionUtil.getObject(pmanager, UserSettings.class);
    }


    /**
     * Example with own id 7: relation A is accepted, B is pending and was sent by 7, and C is
     * pending and was sent by C. The result is ids [A, B, 7], and C is left out of both the ids
     * and the user map.
     */
    public static void putUserRelations(JSONArray output) {

        pmanager.putString("user:relations", output.toJSONString());
        long userId = getAuthId();

        ArrayList<UserRelation> data = userRelationsFromJSONArray(output);
        ArrayList<Long> relationIds = new ArrayList<Long>();

        UserRelation item;
        // Clearing first drops users from any earlier list.
        usersHashMap.clear();
        // keep accepted relations and pending requests sent by this user
        for (int i = 0; i < data.size(); i++) {
            item = data.get(i);
            if ((!item.state && item.initiator == userId) || item.state) {
                relationIds.add(item.id);
                addUser(item);
            }
        }
        // The own id is appended even with an empty list or no stored profile, so the ids are
        // never empty.
        relationIds.add(userId);
        // With no profile stored, getUserProfile returns null and there is no own profile to add.
        UserProfile own = getUserProfile();
        if (own != null) {
            addUser(own);
        }

        // Swapped in only once complete; a list handed out earlier by getUserRelationIds is not
        // changed.
        userRelationIds = relationIds;
    }


    private static ArrayList<UserRelation> userRelationsFromJSONArray(JSONArray output) {
        ArrayList<UserRelation> data = new ArrayList<UserRelation>();
        for (Object element : output) {
            data.add(ReflectionJsonMapper.toObject(UserRelation.class, element));
        }
        return data;
    }


    /**
     * Reparses on each call and returns every stored relation without the filter putUserRelations
     * applies, so pending requests sent by others are included.
     */
    public static ArrayList<UserRelation> getUserRelations() {

        String json = pmanager.getString("user:relations");
        if (json == null) {
            return new ArrayList<UserRelation>();
        }

        return userRelationsFromJSONArray((JSONArray) JSONValue.parse(json));

    }

    public static void putUserSettings(UserSettings userSettings) {

        reflectionUtil.putObject(pmanager, userSettings);
    }


    public static void setSpeechEnabled(boolean speech) {
        pmanager.putBoolean("gameplay:speech", speech);
    }


    public static boolean isSpeechEnabled() {
        return pmanager.getBoolean("gameplay:speech");
    }


    /**
     * The key holds the inverse of the argument and isSoundDisabled inverts it back, so
     * isSoundDisabled returns the last value passed here.
     */
    public static void setSoundDisabled(boolean enabled) {
        pmanager.putBoolean("gameplay:sound", !enabled);
    }


    public static boolean isSoundDisabled() {
        return (!pmanager.getBoolean("gameplay:sound"));
    }

    public static void setMusicEnabled(boolean music) {
        pmanager.putBoolean("gameplay:music", music);
    }


    public static boolean isMusicEnabled() {
        return pmanager.getBoolean("gameplay:music");
    }


    /**
     * Returns the value stored before this call, then stores true, so later calls return true
     * unless the key is reset through setValue.
     */
    public static boolean isWTFriendsScreen() {
        //initial setup
        boolean first = pmanager.getBoolean("wt:friends");
        pmanager.putBoolean("wt:friends", true);
        return first;
    }


    /**
     * A stored 4 becomes 5; getGamesCount reads the same key.
     */
    public static void incGamesCount() {
        int count = pmanager.getInt("gameplay:wincount");
        count++;
        pmanager.putInt("gameplay:wincount", count);
    }

    public static void setRatingClicked(boolean rate) {
        pmanager.putBoolean("common:rated", rate);
    }

    public static boolean isRated() {
        return pmanager.getBoolean("common:rated");
    }


    public static int getGamesCount() {
        return pmanager.getInt("gameplay:wincount");
    }

    public static void setCheckedBarrelsVisible(boolean show) {
        pmanager.putBoolean("gameplay:showcheckedbarrels", show);
    }

    public static boolean areCheckedBarrelsVisible() {
        return pmanager.getBoolean("gameplay:showcheckedbarrels");
    }


    /**
     * Returns the field's list itself, so edits a caller makes show in later calls until
     * putUserRelations replaces it.
     */
    public static ArrayList<Long> getUserRelationIds() {
        return userRelationIds;

    }

    public static void addUser(BaseUserProfile item) {
        usersHashMap.put(item.id, item);
    }

    public static BaseUserProfile getUser(long id) {
        return usersHashMap.containsKey(id) ? usersHashMap.get(id) : null;
    }


    /**
     * The getLanguage fallback is not saved, so it is looked up again on each call until
     * setSharedChatLanguage stores a value.
     */
    public static String getSharedChatLanguage() {
        String locale = pmanager.getString("chat:locale");
        if (locale == null) {
            locale = getLanguage();

        }
        return locale;

    }


    /**
     * These raw accessors share the key space of the named methods, so
     * getIntValue("gameplay:wincount") returns the same number as getGamesCount().
     */
    public static int getIntValue(String key) {

        return pmanager.getInt(key);
    }


    public static boolean getValue(String key) {

        return pmanager.getBoolean(key);
    }

    public static void setValue(String key, boolean value) {

        pmanager.putBoolean(key, value);
    }

    public static void setIntValue(String key, int value) {

        pmanager.putInt(key, value);
    }


    public static void setSharedChatLanguage(String language) {

        pmanager.putString("chat:locale", language);
    }


    public static boolean arePushNotificationsDisabled() {
        return pmanager.getBoolean("common:push_disabled");
    }

    public static void setPushNotificationsDisabled(boolean pushDisabled) {
        pmanager.putBoolean("common:push_disabled", pushDisabled);
    }


}
