/*
 * Holds one opportunity row that Gson fills from the JSON keys named in @SerializedName, plus
 * client-side state. Gson skips the transient fields (apply comment and flag, cached LatLng,
 * owning Profile). distanceCalced is not transient, so it takes part in serialization. getLatLng
 * parses the WKT Geography text into a cached LatLng, and getProfileId reads through the Profile
 * set by setProfile.
 */
package com.cylara.mobiaudit.opportunities.dao;

import com.google.gson.annotations.SerializedName;

import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.dao.Profile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class MailboxRow {

    @SerializedName("ProtoSurveyID")
    String ProtoSurveyID;
    @SerializedName("SurveyInstanceID")
    String surveyInstanceId;
    @SerializedName("Title")
    String title;
    @SerializedName("PayRate")
    String payRate;
    @SerializedName("IsShowAuditorPayRate")
    String isShowAuditorPayRate;
    @SerializedName("Geography")
    String geography;
    @SerializedName("DistanceInMiles")
    String distanceInMiles;
    @SerializedName("DistanceUnit")
    String distanceUnit;
    @SerializedName("DueDateLocal")
    String dueDateLocal;
    @SerializedName("LocationLogo")
    String locationLogo;
    @SerializedName("MystLocationName")
    String locationName;
    @SerializedName("MystLocationCity")
    String locationCity;

    @SerializedName("Currency")
    String currency;

    private transient String applyComment = null;
    /**
     * Starts as false rather than null, so getApplyed returns false until it is set.
     */
    private transient Boolean applyed = false;
    private Double distanceCalced = null;
    private transient LatLng latlng;
    private transient Profile profile;

    public MailboxRow() {
    }

    public String getApplyComment() {
        return applyComment;
    }

    public Boolean getApplyed() {
        return applyed;
    }

    public String getCurrency() {
        return currency;
    }

    public Double getDistanceCalced() {
        return distanceCalced;
    }

    public String getDistanceInMiles() {
        return distanceInMiles;
    }

    /**
     * Returns null when the text is null or not a number, because parseDouble throws in both cases
     * and the exception is swallowed. For example, "4.5" gives 4.5 and "n/a" gives null.
     */
    public Double getDistanceInMilesDouble() {
        try {
            return Double.parseDouble(distanceInMiles);
        } catch (Exception e) { }
        return null;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public String getDueDateLocal() {
        return dueDateLocal;
    }

    public String getGeography() {
        return geography;
    }

    public LatLng getLatLng() {
        // A parsed value is cached but a failed parse is not, so a null or unmatched Geography is
        // matched again on every call.
        if (latlng != null) {
         return latlng;
        }

        // WKT point: longitude first, then latitude
        Pattern p = Pattern.compile("POINT \\(([-+]?[0-9]+\\.?[0-9]*) ([-+]?[0-9]+\\.?[0-9]*)\\)");

        if (getGeography() == null) return null;
        // Only the first match is used, because the loop returns at once. Each number needs a
        // leading digit, so ".5" and exponent forms do not match. For example, "POINT (-73.98
        // 40.75)" gives LatLng(40.75, -73.98).
        Matcher m = p.matcher(getGeography());
        while (m.find()) {
            String lons = m.group(1);
            String lats = m.group(2);

            double lon = Double.parseDouble(lons);
            double lat = Double.parseDouble(lats);

            latlng = new LatLng(lat, lon);
            return latlng;
        }
        return null;
    }

    public String getLocationCity() {
        return locationCity;
    }

    public String getLocationLogo() {
        return locationLogo;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getPayRate() {
        return payRate;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Throws NullPointerException unless setProfile was called earlier with a non-null Profile.
     */
    public String getProfileId() {
        return profile.getId();
    }

    public String getProtoSurveyID() {
        return ProtoSurveyID;
    }

    public String getSurveyInstanceId() {
        return surveyInstanceId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowAuditorPayRate() {
        // True for any value other than exactly "0", including null and "false".
        return !"0".equals(isShowAuditorPayRate);
    }

    public void setApplyComment(String applyComment) {
        this.applyComment = applyComment;
    }

    public void setApplyed(Boolean applyed) {
        this.applyed = applyed;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDistanceCalced(Double distanceCalced) {
        this.distanceCalced = distanceCalced;
    }

    public void setDistanceInMiles(String distanceInMiles) {
        this.distanceInMiles = distanceInMiles;
    }

    public void setDueDateLocal(String dueDateLocal) {
        this.dueDateLocal = dueDateLocal;
    }

    public void setGeography(String geography) {
        this.geography = geography;
    }

    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    public void setLocationLogo(String locationLogo) {
        this.locationLogo = locationLogo;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setPayRate(String payRate) {
        this.payRate = payRate;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setProtoSurveyID(String protoSurveyID) {
        this.ProtoSurveyID = protoSurveyID;
    }

    public void setSurveyInstanceId(String surveyInstanceId) {
        this.surveyInstanceId = surveyInstanceId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
