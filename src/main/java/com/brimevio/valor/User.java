/*
 * Holds one user's account data in memory: ID, gold, login name and whether it was edited, email
 * and its validation, guild, truce list, and a flag asking for the maps cache to be dropped. Each
 * field is set and read through plain accessors, and nothing is saved here.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.HashMap;

public class User {
    private String mUserID;
    int mGoldOwned = 0;
    private String mLogin = "";
    private boolean mHasEditedLogin;
    private boolean mDropMapsDb;
    private String mEmail = null;
    private boolean mIsEmailValidated = false;

    private GuildModel mGuild;

    /**
     * Maps user IDs to true for each truce; null until set or built.
     */
    private HashMap<String, Boolean> mTruce;

    public User() {
        // The ID starts as "0" until setUID replaces it.
        mUserID = "0";
    }

    public void setTruce(HashMap<String, Boolean> truce) {
        mTruce = truce;
    }

    public HashMap<String, Boolean> getTruce() {
        return mTruce;
    }

    /**
     * Adds the toString of each entry as a key with value true, merging into any existing map;
     * duplicates just overwrite, and a null list throws NullPointerException.
     */
    public void buildTruceMap(ArrayList<Object> view_object) {
        if (mTruce == null)
            mTruce = new HashMap<String, Boolean>();

        for (Object o : view_object) {
            String truced_id = o.toString();
            mTruce.put(truced_id, true);
        }
    }

    public void setGuildModel(GuildModel guild) {
        mGuild = guild;
    }

    public void deleteGuild() {
        mGuild = null;
    }

    public GuildModel getGuildModel() {
        return mGuild;
    }

    public String getUID() {
        return mUserID;
    }

    public void setUID(String userId) {
        mUserID = userId;
    }

    public int getGoldOwned() {
        return mGoldOwned;
    }

    public void setGoldOwned(int gold) {
        this.mGoldOwned = gold;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public void setHasEditedLogin(boolean edited_login) {
        mHasEditedLogin = edited_login;
    }

    public boolean getHasEditedLogin() {
        return mHasEditedLogin;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getEmail() {
        return this.mEmail;
    }

    public void setValidatedEmail(boolean isValid) {
        this.mIsEmailValidated = isValid;
    }

    public boolean isEmailValidated() {
        return this.mIsEmailValidated;
    }

    public void setToClearMapsCache(boolean dropDb) {
        mDropMapsDb = dropDb;
    }

    /**
     * Only reports the flag set by setToClearMapsCache; it clears nothing itself.
     */
    public boolean clearMapsCache() {
        return mDropMapsDb;
    }

}
