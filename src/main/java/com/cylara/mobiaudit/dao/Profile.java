/*
 * Describes one account: its credentials and server URL, activity and lock state, storage and
 * tracking keys, push and identity ids, contact fields, and the server ids of discarded surveys.
 * Gson fills it through the no-argument constructor, so field initializers run but the other
 * constructors' defaults do not. Transient fields are never written and come back at their
 * defaults after a reload, and the cookie store is recreated lazily when next asked for.
 */
package com.cylara.mobiaudit.dao;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

import java.util.ArrayList;
import java.util.UUID;


/**
 * A server account of the user. Kept by ProfileStore as Gson JSON in the "profiles" file, so the
 * field names are the file's keys.
 */
public class Profile {

    /**
     * The only reason defined; lockReason stays null until setLockReason is called.
     */
    public enum LockReason {
        FAILED_ATTEMPTS
    }

    private String id;
    private String username;
    private String password;
    private String url;
    /**
     * active and wasActive are separate flags with independent setters; nothing here derives one
     * from the other.
     */
    private boolean active;
    private boolean wasActive;
    private boolean isTour;
    private boolean locked;
    private LockReason lockReason;
    /**
     * Only the argument constructors set this true; a profile read from JSON without this key
     * keeps false, because Gson uses the no-argument constructor.
     */
    private boolean encrytedFileFormatV2;
    private String storageDBPassword;
    private String geoTrackingDBPassword;
    private boolean geoTrackingIsStoped;
    private boolean isMAJ;
    private boolean isMAJLogedOut;
    private boolean mobalyticsDemo;
    private boolean oAuth;
    private String identityAlias;
    private String cachedIdentityAlias;
    private String velocityUserUuid;
    private String gcmRegistrationId;
    private String mspId;
    private String mspName;
    private String mspEmail;
    private String mspPhone;
    /**
     * Duplicates are not checked, so adding the same server id twice stores it twice.
     */
    private ArrayList<String> discarded = new ArrayList<>();
    public boolean isFirstSync;
    /**
     * Transient: never written, so it is false after every load.
     */
    public transient boolean opposRefreshOnLoad;
    /**
     * Transient and created lazily, so cookies are gone once the profile is read back from the
     * file.
     */
    private transient CookieStore cookieStore;

    public Profile() {
    }

    /**
     * A new profile: active, unlocked, and storing its files in the V2 format.
     */
    public Profile(String username, String password, String url) {
        this(username, password, url, true);
    }

    /**
     * id stays null until setId is called; locked, wasActive and isTour start false.
     */
    public Profile(String username, String password, String url, boolean active) {
        this.username = username;
        this.password = password;
        this.url = url;
        this.active = active;
        this.encrytedFileFormatV2 = true;
    }

    /**
     * Remembers the server id of a discarded survey.
     */
    public void discardedAdd(String serverId) {
        discarded.add(serverId);
    }

    /**
     * Generates a random UUID string only when none exists, so repeated calls keep the first
     * value, and a value read from the file is never replaced.
     */
    public void initGeoTrackingDBPassword() {
        if (geoTrackingDBPassword == null) {
            geoTrackingDBPassword = UUID.randomUUID().toString();
        }
    }

    /**
     * Created on first use; not saved with the profile.
     */
    public CookieStore getCookieStore() {
        if (cookieStore == null) {
            cookieStore = new BasicCookieStore();
        }
        return cookieStore;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    /**
     * The URL without its scheme, for the profile list.
     */
    public String getUrlShort() {
        return url == null ? null : url.replaceFirst("^[a-zA-Z]+://", "");
    }

    /**
     * The company shown in the inbox rows: the MSP's name when known, else the short URL.
     */
    public String getProfileStringInbox() {
        // An empty name falls back just like null; if the URL is also null, the result is null.
        return mspName != null && mspName.length() > 0 ? mspName : getUrlShort();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getWasActive() {
        return wasActive;
    }

    public void setWasActive(boolean wasActive) {
        this.wasActive = wasActive;
    }

    public boolean getIsTour() {
        return isTour;
    }

    public void setIsTour(boolean isTour) {
        this.isTour = isTour;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public LockReason getLockReason() {
        return lockReason;
    }

    public void setLockReason(LockReason lockReason) {
        this.lockReason = lockReason;
    }

    public boolean isEncrytedFileFormatV2() {
        return encrytedFileFormatV2;
    }

    public void setEncrytedFileFormatV2(boolean encrytedFileFormatV2) {
        this.encrytedFileFormatV2 = encrytedFileFormatV2;
    }

    public String getStorageDBPassword() {
        return storageDBPassword;
    }

    public void setStorageDBPassword(String storageDBPassword) {
        this.storageDBPassword = storageDBPassword;
    }

    public String getGeoTrackingDBPassword() {
        return geoTrackingDBPassword;
    }

    public void setGeoTrackingDBPassword(String geoTrackingDBPassword) {
        this.geoTrackingDBPassword = geoTrackingDBPassword;
    }

    public boolean isGeoTrackingIsStoped() {
        return geoTrackingIsStoped;
    }

    public void setGeoTrackingIsStoped(boolean geoTrackingIsStoped) {
        this.geoTrackingIsStoped = geoTrackingIsStoped;
    }

    public boolean isMAJ() {
        return isMAJ;
    }

    public boolean isMAJLogedOut() {
        return isMAJLogedOut;
    }

    public boolean isMobalyticsDemo() {
        return mobalyticsDemo;
    }

    public void setMobalyticsDemo(boolean mobalyticsDemo) {
        this.mobalyticsDemo = mobalyticsDemo;
    }

    public boolean isOAuth() {
        return oAuth;
    }

    public void setOAuth(boolean oAuth) {
        this.oAuth = oAuth;
    }

    public String getIdentityAlias() {
        return identityAlias;
    }

    public void setIdentityAlias(String identityAlias) {
        this.identityAlias = identityAlias;
    }

    public String getCachedIdentityAlias() {
        return cachedIdentityAlias;
    }

    public void setCachedIdentityAlias(String cachedIdentityAlias) {
        this.cachedIdentityAlias = cachedIdentityAlias;
    }

    public String getVelocityUserUuid() {
        return velocityUserUuid;
    }

    public void setVelocityUserUuid(String velocityUserUuid) {
        this.velocityUserUuid = velocityUserUuid;
    }

    public String getGCMRegistrationId() {
        return gcmRegistrationId;
    }

    public void setGCMRegistrationId(String gcmRegistrationId) {
        this.gcmRegistrationId = gcmRegistrationId;
    }

    public void setMspId(String mspId) {
        this.mspId = mspId;
    }

    public void setMspName(String mspName) {
        this.mspName = mspName;
    }

    public String getMspEmail() {
        return mspEmail;
    }

    public void setMspEmail(String mspEmail) {
        this.mspEmail = mspEmail;
    }

    public String getMspPhone() {
        return mspPhone;
    }

    public void setMspPhone(String mspPhone) {
        this.mspPhone = mspPhone;
    }
}
