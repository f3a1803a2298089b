/*
 * Holds the shopper's language override, office, country and URL in a lazily created singleton.
 * Language, country and URL are mirrored to default shared preferences, and the office is written
 * there as JSON. The language, country and URL setters normalize input, skip work when the value
 * is unchanged, and remove the preference key when given null. Language and office changes ask
 * LocalizationManager to select a localization again. The load methods pull language, country and
 * URL back from preferences, and isEuropeanShopper combines the office URL with the stored shopper
 * URL and country.
 */
package com.cylara.mobiaudit.model;

import com.google.gson.Gson;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.i18n.LocalizationManager;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Office;

import java.util.ArrayList;


public class ShopperPreferences {
	/**
	 * Created on the first getInstance() call.
	 */
	private static ShopperPreferences instance;
	private String language			 = null;
	private Office office			 = null;
	private ArrayList<Office> offices;
	private String country;
	private String url;

	public static ShopperPreferences getInstance() {
		if (instance == null) {
			instance = new ShopperPreferences();
		}

		return instance;
	}

	public ShopperPreferences() {
	}

	/**
	 * Substring matching means any URL containing one of these hosts qualifies. The match is
	 * case-sensitive, so callers lower-case where needed.
	 */
	private boolean isWorldwideHost(String url) {
		if (url == null) {
			return false;
		}

		if ( url.contains("panelww.survey-partner.example") || url.contains("panelwwtraining.survey-partner.example")) {
			return true;
		}

		return false;
	}

	private boolean isEuropeanHost(String url) {
		if (url == null) {
			return false;
		}

		if (url.contains("panelfr.survey-partner.example")
				|| url.contains("panelde.survey-partner.example")
				|| url.contains("panelfrtraining.survey-partner.example")
				|| url.contains("paneldetraining.survey-partner.example")) {
			return true;
		}

		return false;
	}

	public String getLanguage() {
		return language;
	}

	public Office getOffice() {
		return office;
	}

	public ArrayList<Office> getOffices(){
		return offices;
	}

	public String getCountry() {
		return country;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Leaves the field null when the key is absent.
	 */
	public void loadLanguage() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext());
		this.language = sp.getString("PREF_KEY_LNAGUAGE_USER_OVERRIDE", null);
	}

	public void loadCountry() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext());
		this.country = sp.getString("PREF_KEY_SHOPPER_COUNTRY", null);
	}

	public void loadUrl() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext());
		this.url = sp.getString("PREF_KEY_SHOPPER_URL", null);
	}

	/**
	 * Trims but keeps case, unlike country and URL. " fr " becomes "fr", and if that equals the
	 * current value, nothing is written and no localization is selected.
	 */
	public void setLanguage(String language) {
		if (language != null) {
			language = language.trim();
		}

		if (language != null && language.equals(this.language)) {
			return;
		}

		if (this.language == null && language == null) {
			return;
		}

		this.language = language;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext());
		if (language == null) {
			sp.edit().remove("PREF_KEY_LNAGUAGE_USER_OVERRIDE").commit();
		} else {
			sp.edit().putString("PREF_KEY_LNAGUAGE_USER_OVERRIDE", language).commit();
		}

		LocalizationManager.getInstance().selectBestLocalization();
	}

	/**
	 * Always writes and reselects the localization, even for an unchanged office.
	 */
	public void setOffice(Office office) {
		this.office = office;

		String json = new Gson().toJson(office);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext());
		sp.edit().putString("PREF_KEY_OFFICE", json).commit();

		LocalizationManager.getInstance().selectBestLocalization();
	}

	/**
	 * Trimming and lower-casing turn " FR " into "fr", the form isEuropeanShopper compares
	 * against.
	 */
	public void setCountry(String country) {
		if (country != null) {
			country = country.trim().toLowerCase();
		}

		if (country != null && country.equals(this.country)) {
			return;
		}

		if (this.country == null && country == null) {
			return;
		}

		this.country = country;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext());
		if (country == null) {
			sp.edit().remove("PREF_KEY_SHOPPER_COUNTRY").commit();
		} else {
			sp.edit().putString("PREF_KEY_SHOPPER_COUNTRY", country).commit();
		}
	}

	public void setUrl(String url) {
		if (url != null) {
			url = url.trim().toLowerCase();
		}

		if (url != null && url.equals(this.url)) {
			return;
		}

		if (this.url == null && url == null) {
			return;
		}

		this.url = url;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext());
		if (url == null) {
			sp.edit().remove("PREF_KEY_SHOPPER_URL").commit();
		} else {
			sp.edit().putString("PREF_KEY_SHOPPER_URL", url).commit();
		}
	}

	/**
	 * True for any non-null office URL, including an empty one.
	 */
	public boolean hasOfficeUrl() {
		Office office = this.getOffice();
		if (office == null) {
			return false;
		}

		String url = office.getUrl();

		if (url == null) {
			return false;
		}

		return true;
	}

	public boolean isEuropean() {
		return this.isEuropeanShopper();
	}

	/**
	 * An office with a non-null URL is required first, so without one the result is false whatever
	 * the shopper URL is. For example, an office URL that is not European, a shopper URL
	 * containing a worldwide host, and country "de" give true.
	 */
	public boolean isEuropeanShopper() {
		Office office = this.getOffice();
		if (office == null) {
			return false;
		}

		String url = office.getUrl();

		if (url == null) {
			return false;
		}

		url = url.trim();

		if (isEuropeanHost(url)) {
			return true;
		}

		if (!this.hasOfficeUrl()) {
			return false;
		}

		String shopperCountry = this.getCountry();
		String shopperUrl = this.getUrl();

		// A null shopper URL becomes "", so both host checks fail for it.
		if (shopperUrl == null) {
			shopperUrl = "";
		} else {
			shopperUrl = shopperUrl.toLowerCase();
		}

		if (isEuropeanHost(shopperUrl)) {
			return true;
		}

		if (isWorldwideHost(shopperUrl) && (shopperCountry != null && (shopperCountry.equals("fr") || shopperCountry.equals("de") || shopperCountry.equals("ee")))) {
			return true;
		}

		return false;
	}
}
