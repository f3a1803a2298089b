/*
 * Models one survey instance: server text fields decoded and HTML-escaped on demand, dates parsed
 * from UTC strings on each call, counters and two stopwatch timers, and file operations that need
 * the owning profile. Gson fills it through the implicit no-argument constructor, so initializers
 * such as inboxVisibility true and the empty lists survive when a key is missing. Transient
 * fields, profile included, are never saved, so setProfile must follow every load before
 * deleteSurveyFiles, setParsedXML or practiceCopy are used. Timer starts are saved too, so a timer
 * that is running at save time keeps running across a reload.
 */
package com.cylara.mobiaudit.dao;

import android.text.TextUtils;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.model.FileStore;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import app.storage.FileUtils;

import java.net.URLDecoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;


/**
 * One survey instance of the inbox. Read by Gson from the server's inbox JSON and from data.txt, so
 * the field names are the JSON keys. Texts arrive URL-encoded; dates are "yyyy-MM-ddTHH:mm:ss" UTC.
 */
public class Survey {

    String id;
    String serverID;
    String templeteSurveyId;
    String scriptKey;
    String scriptTitle;
    String protoId;
    /**
     * Boxed, so a missing key stays null instead of 0.
     */
    Integer evaluationTypeID;
    String generationVersion;
    String clientID;
    String clientName;
    String familyID;
    String familyName;
    String mystLocationID;
    String locid;
    String location;
    String locationName;
    String city;
    String locationLogo;
    String name;
    String stat;
    String work;
    String allowSendIncomplete;
    String payRate;
    String payReimbursement;
    public String payCurrency;
    String packageID;
    String accuracy;
    /**
     * Boxed coordinates stay null when the JSON lacks them, which getLatLng reports as no
     * position.
     */
    Double latitude;
    Double longitude;
    /**
     * Dates stay strings and are parsed on every getter call; an empty or unparsable value reads
     * as no date.
     */
    String dueUtcDate;
    String startUtcDate;
    String plannedDate;
    public String lastSaved;
    public String declineReason;
    String localShopperNote;
    int certIDsCount;
    int imageCount;
    int warnings;
    int discardCount;
    int screenOutCount;
    int suspendCount;
    boolean acceptanceRequired;
    boolean certificationRequired;
    boolean returnedToShopper;
    boolean allowPracticeMode;
    boolean closed;
    /**
     * Defaults to true; only an explicit false in the JSON makes it false.
     */
    boolean inboxVisibility = true;
    boolean template;
    boolean temp;
    boolean wasTemp;
    boolean practice;
    boolean loadPredefinedOnly;
    boolean shouldSubmitOnCompleted;
    public boolean saved;
    public boolean hasAttachments;
    /**
     * These lists start empty: a missing key keeps them empty, while an explicit JSON null
     * replaces the list.
     */
    List<CustomProperty> customProperties = new ArrayList<>();
    List<CustomPropertyMapping> customPropertyMapping = new ArrayList<>();
    List<InstanceCustomProperty> instanceCustomProperties = new ArrayList<>();

    /**
     * Milliseconds spent in the survey; the start fields hold the running timer's start, or null.
     */
    long activeTime;
    /**
     * Both totals grow only through the stop methods, each stop adding the span since the matching
     * start.
     */
    long totalTime;
    public Long activeTimeStart;
    public Long totalTimeStart;

    /**
     * Transient runtime flags are never saved and read false after a load.
     */
    public transient boolean submitting;
    private transient boolean moreVisible;
    /**
     * Transient: set through setProfile after each load, and copied by hand in practiceCopy
     * because the JSON round trip drops it.
     */
    private transient Profile profile;

    /**
     * Does nothing while already running, so a second start does not reset the elapsed span.
     */
    public void activeTimeStart() {
        if (activeTimeStart == null) {
            activeTimeStart = System.currentTimeMillis();
        }
    }

    /**
     * Example: a timer started at 1000 ms and stopped at 4000 ms adds 3000 to activeTime; a stop
     * without a start does nothing.
     */
    public void activeTimeStop() {
        if (activeTimeStart != null) {
            activeTime += System.currentTimeMillis() - activeTimeStart;
            activeTimeStart = null;
        }
    }

    public void totalTimeStart() {
        if (totalTimeStart == null) {
            totalTimeStart = System.currentTimeMillis();
        }
    }

    /**
     * Same rule as activeTimeStop: the span since the start is added once and the start is
     * cleared, so a second stop adds nothing.
     */
    public void totalTimeStop() {
        if (totalTimeStart != null) {
            totalTime += System.currentTimeMillis() - totalTimeStart;
            totalTimeStart = null;
        }
    }

    public void addDiscard() {
        discardCount++;
    }

    public void addScreenOut() {
        screenOutCount++;
    }

    public void incrementSuspendCount() {
        suspendCount++;
    }

    /**
     * count is added as given, so a negative count lowers the total.
     */
    public void addToImageCount(int count) {
        imageCount += count;
    }

    public int getImageCount() {
        return imageCount;
    }

    /**
     * Deletes the survey's files (Surveys/id.txt, its summary and view state) and its attachment
     * folder. Needs the profile.
     */
    public void deleteSurveyFiles() {
        // Throws when profile is null, which is the state after a load until setProfile is called.
        // The three files are named by the local id with fixed suffixes, and the attachment folder
        // is the id directly under the profile's root.
        String root = MobiAuditBaseApplication.getStorageRoot() + profile.getId();
        FileUtils.deleteFile(root + "/Surveys/" + id + ".txt");
        FileUtils.deleteFile(root + "/Surveys/" + id + "summary.txt");
        FileUtils.deleteFile(root + "/Surveys/" + id + "viewState.txt");
        FileUtils.deleteRecursively(root + "/" + id);
    }

    /**
     * A survey without a start date may be started at once.
     */
    public boolean isStartDatePassed() {
        // A start exactly equal to now counts as passed, since only a later start fails.
        Date start = getStartUtcDate();
        return start == null || !start.after(new Date());
    }

    public boolean isPlannedDatePassed() {
        // Unlike the start check, a missing planned date gives false, and a date equal to now is
        // not yet passed.
        Date planned = getPlannedDate();
        return planned != null && planned.before(new Date());
    }

    static Date parseDate(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        // A new formatter per call shares no state between calls; the quoted T in the pattern
        // matches the literal letter between date and time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The ParsePosition overload returns null on text it cannot parse instead of throwing, and
        // it ignores anything after the seconds, such as a fractional part.
        return format.parse(value, new ParsePosition(0));
    }

    /**
     * Decodes the URL-encoded server text; text that is not valid URL encoding is returned as it is.
     */
    static String unescape(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Also turns '+' into a space: "A+B%26C" becomes "A B&C". A lone '%' as in "50%"
            // throws, and the raw text is returned.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * The decoded text, HTML-escaped for Html.fromHtml; "" for none.
     */
    private static String html(String value) {
        String text = unescape(value);
        // Example: stored "A%26B" decodes to "A&B" and is returned as "A&amp;B".
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    public Date getDueUtcDate() {
        return parseDate(dueUtcDate);
    }

    public Date getStartUtcDate() {
        return parseDate(startUtcDate);
    }

    public Date getPlannedDate() {
        return parseDate(plannedDate);
    }

    public String getPlannedForInbox() {
        Date planned = getPlannedDate();
        // The formatter has no time zone set, so the UTC instant is shown as the day in the
        // device's zone; near midnight UTC this can be the adjacent day.
        return planned == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(planned);
    }

    public String getTimestampString() {
        // Replaces every 'T', turning yyyy-MM-ddTHH:mm:ss into yyyy-MM-dd HH:mm:ss; nothing is
        // parsed, so any other format passes through unchanged apart from its Ts.
        return lastSaved == null ? "" : lastSaved.replace('T', ' ');
    }

    public LatLng getLatLng() {
        // Either coordinate missing gives null, so a survey with only a latitude has no position.
        return latitude == null || longitude == null ? null : new LatLng(latitude, longitude);
    }

    /**
     * The custom properties with a value as "name: value" lines of HTML, or null when there are none.
     */
    public String getCustomPropertiesString() {
        StringBuilder text = new StringBuilder();
        for (CustomProperty property : customProperties) {
            if (property.getValue() != null && property.getValue().length() > 0) {
                // The separator goes only before the second and later entries. Example: values
                // "x", "" and "y" for names A, B and C give "A: x<br/>C: y".
                text.append(text.length() == 0 ? "" : "<br/>").append(html(property.getName()))
                        .append(": ").append(html(property.getValue()));
            }
        }
        return text.length() == 0 ? null : text.toString();
    }

    public String getId() {
        return id;
    }

    public String getServerID() {
        return serverID;
    }

    public String getIdForInbox() {
        // Gives an empty string for a survey without a server id, such as a practice copy.
        return serverID == null ? "" : serverID;
    }

    public String getIdForLogs() {
        return serverID == null || serverID.length() == 0 ? id : serverID;
    }

    public String getKey() {
        // String.valueOf turns a null id into the text "null" rather than null.
        return String.valueOf(id);
    }

    public String getTempleteSurveyId() {
        return templeteSurveyId;
    }

    public String getScriptKey() {
        return scriptKey;
    }

    public String getScriptTitle() {
        return scriptTitle;
    }

    public String getProtoId() {
        return protoId;
    }

    public Integer getEvaluationTypeID() {
        return evaluationTypeID;
    }

    public String getGenerationVersion() {
        return generationVersion;
    }

    public String getClientID() {
        return clientID;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientNameUnescaped() {
        return unescape(clientName);
    }

    public String getFamilyID() {
        return familyID;
    }

    public String getFamilyNameUnescaped() {
        return unescape(familyName);
    }

    public String getMystLocationID() {
        return mystLocationID;
    }

    public String getLocid() {
        return locid;
    }

    public String getLocation() {
        return location;
    }

    public String getEscapedLocation() {
        return html(location);
    }

    public String getLocationName() {
        return locationName;
    }

    public String getCity() {
        return city;
    }

    public String getUnescapedCity() {
        return unescape(city);
    }

    public String getLocationLogoUnescaped() {
        return unescape(locationLogo);
    }

    public String getName() {
        return name;
    }

    public String getEscapedName() {
        return html(name);
    }

    public String getStat() {
        return stat;
    }

    /** The survey page sets the state ("complete" when finished) through the MobiAuditSurvey bridge. */
    @android.webkit.JavascriptInterface
    public void setStat(String stat) {
        this.stat = stat;
    }

    /** Finished on the device and ready to submit. */
    public boolean isCompleted() {
        // The comparison is exact and case-sensitive: "Complete" or null give false.
        return "complete".equals(stat);
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public String getAllowSendIncomplete() {
        return allowSendIncomplete;
    }

    public String getPayRate() {
        return payRate;
    }

    public String getPayReimbursement() {
        return payReimbursement;
    }

    public String getPackageID() {
        return packageID;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public String getLocalShopperNote() {
        return localShopperNote;
    }

    public void setLocalShopperNote(String localShopperNote) {
        this.localShopperNote = localShopperNote;
    }

    /** The survey's data (answers), kept where the page and the sync read it. */
    public void setParsedXML(String parsedXML) {
        // Writes through FileStore under the profile's id and this survey's local id; nothing is
        // kept in the object, and a null profile throws.
        FileStore.saveSurvey(profile.getId(), id, parsedXML);
    }

    public int getCertIDsCount() {
        return certIDsCount;
    }

    public void setWarnings(int warnings) {
        this.warnings = warnings;
    }

    public boolean isAcceptanceRequired() {
        return acceptanceRequired;
    }

    public boolean isCertificationRequired() {
        return certificationRequired;
    }

    public boolean isReturnedToShopper() {
        return returnedToShopper;
    }

    public boolean isAllowPracticeMode() {
        return allowPracticeMode;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isInboxVisibility() {
        return inboxVisibility;
    }

    public boolean isTemplate() {
        return template;
    }

    public boolean isTemp() {
        return temp;
    }

    public boolean wasTemp() {
        return wasTemp;
    }

    public boolean isPractice() {
        return practice;
    }

    /** The survey to practise on: the same proto under an id of its own, with no server id, so nothing of it is sent. */
    public Survey practiceCopy() {
        // The Gson round trip copies every non-transient field, lists included, so the copy shares
        // no objects with the original, and transient fields come back at their defaults. Example:
        // id "42" becomes "practice42".
        Survey copy = new Gson().fromJson(new Gson().toJson(this), Survey.class);
        copy.id = "practice" + id;
        copy.serverID = null;
        copy.practice = true;
        copy.profile = profile;
        return copy;
    }

    public boolean isLoadPredefinedOnly() {
        return loadPredefinedOnly;
    }

    public void setLoadPredefinedOnly(boolean loadPredefinedOnly) {
        this.loadPredefinedOnly = loadPredefinedOnly;
    }

    public boolean isShouldSubmitOnCompleted() {
        return shouldSubmitOnCompleted;
    }

    public void setShouldSubmitOnCompleted(boolean shouldSubmitOnCompleted) {
        this.shouldSubmitOnCompleted = shouldSubmitOnCompleted;
    }

    public boolean getSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    /**
     * Transient view state: it is never saved and reads false after a load.
     */
    public boolean isMoreVisible() {
        return moreVisible;
    }

    public void setMoreVisible(boolean moreVisible) {
        this.moreVisible = moreVisible;
    }

    /**
     * Returns the live list; changes made through it are part of this survey.
     */
    public List<CustomProperty> getCustomProperties() {
        return customProperties;
    }

    public List<CustomPropertyMapping> getCustomPropertyMapping() {
        return customPropertyMapping;
    }

    public List<InstanceCustomProperty> getInstanceCustomProperties() {
        return instanceCustomProperties;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
