/*
 * Keeps the app's account profiles in a process-wide singleton, held both as an ordered list and
 * as a map keyed by profile id, and writes the map as JSON to the private file "profiles". load()
 * fills both structures from that file, decrypting when the application reports encryption, or,
 * when the file is absent, imports a legacy text file from the storage root under new ids and
 * saves it. Most mutators change the list and map together and then call save(), which also
 * notifies the registered Refreshable. The picked profile id is cached in a field and persisted in
 * default shared preferences. Deleting a profile drops its inbox and, on a background thread, its
 * files and databases.
 */
package com.cylara.mobiaudit.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.database.GeoTrackingDatabase;
import app.database.ProfileDatabase;
import app.database.RawDatasetDatabase;
import app.storage.FileUtils;
import app.storage.InternalFiles;
import app.storage.StreamUtils;
import app.storage.UrlEncoder;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import database.DatabaseMigrator;
import session.SessionEntry;
import fileio.StreamUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class ProfileStore {
	/**
	 * The holder class is initialized on the first getInstance() call, so the single instance is
	 * created lazily and once by the JVM's class initialization.
	 */
	private static class InstanceHolder {
		private static final ProfileStore instance = new ProfileStore();
	};

	/**
	 * Read once when the class is initialized; load() uses it as the prefix of the legacy file
	 * path.
	 */
	public static final String storageRoot = MobiAuditBaseApplication.getStorageRoot();

	/**
	 * The list and the map must hold the same Profile objects: the list gives order and index
	 * access, and the map gives lookup by id.
	 */
	private ArrayList<Profile> profiles = new ArrayList<Profile>();
	private HashMap<String, Profile> profilesById = new HashMap<String, Profile>();
	private boolean migratedFromLegacy = false;

	boolean loaded = false;

	private String activeProfileId = null;

	public static ProfileStore getInstance() {
		return ProfileStore.InstanceHolder.instance;
	}

	private ProfileStore() {
		// While the holder is being initialized its field is still null, so that one construction
		// passes; any later construction sees the instance and throws.
		if (ProfileStore.InstanceHolder.instance != null) {
			throw new IllegalStateException("Already instantiated");
		}
	}

	/**
	 * Reads the preference only while the cached id is null, so a preference changed other than
	 * through setActiveProfile is not seen. Returns null when nothing was ever picked.
	 */
	private String getActiveProfileId() {
		if (activeProfileId != null) {
			return activeProfileId;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext());
		activeProfileId = sp.getString("PREF_KEY_VNEXT_ACTIVE_PROFILE", null);

		return activeProfileId;
	}

	/**
	 * Notified after each successful save().
	 */
	Refreshable settings;

	private void refreshShopperSettings() {
		if (settings != null) {
			settings.refresh();
		}
	}

	/**
	 * Only acts when an active MAJ profile that is not logged out exists, the alias is non-null,
	 * and it differs from the stored one.
	 */
	public void setIdentityAlias(String alias) {
		Profile profile = this.getActiveMajProfile();
		if (profile != null && alias != null && !alias.equals(profile.getIdentityAlias()) ) {
			profile.setIdentityAlias(alias);
			this.updateProfile(profile.getId(), profile);
		}
	}

	/**
	 * Replaces the profile in place at the old object's list index and under the same map key, so
	 * order is kept. The map key stays oldProfileId even if newProfile carries another id. The
	 * stored profile's encrypted-format flag and storage database password are carried over. For
	 * an unknown id, indexOf(null) gives -1 and set throws.
	 */
	public void updateProfile(String oldProfileId, Profile newProfile) {
		Profile oldProfile = profilesById.get(oldProfileId);
		int index = profiles.indexOf(oldProfile);
		Profile existingProfile = this.getProfile(oldProfileId);
		if (existingProfile != null ) {
			newProfile.setEncrytedFileFormatV2(existingProfile.isEncrytedFileFormatV2());
			newProfile.setStorageDBPassword(existingProfile.getStorageDBPassword());
		}
		profiles.set(index, newProfile);
		profilesById.put(oldProfileId, newProfile);
		save();
	}

	/**
	 * Rebuilds the profile from the new credentials, keeping the old active flag, id and both
	 * database passwords. An unknown id throws a NullPointerException at the constructor call.
	 */
	public void updateCredentials(String profileId, String username, String password, String url) {
		Profile existingProfile = this.getProfile(profileId);
		Profile newProfile = new Profile(username, password, url, existingProfile.getActive());
		newProfile.setId(profileId);
		newProfile.setStorageDBPassword(existingProfile.getStorageDBPassword());
		newProfile.setGeoTrackingDBPassword(existingProfile.getGeoTrackingDBPassword());
		this.updateProfile(profileId, newProfile);
	}

	public String createProfile(String username, String password, String url) {
		Profile profile = new Profile(username, password, url);
		profile.setId(UUID.randomUUID().toString());
		getInstance().addProfile(profile);
		return profile.getId();
	}
	/**
	 * An id already in the map replaces that map entry while the list keeps both objects. Saving
	 * happens before the inbox is created.
	 */
	public void addProfile(Profile profile) {
		this.profiles.add(profile);
		this.profilesById.put(profile.getId(), profile);
		this.save();

		InboxManager.getInstance().createInbox(profile);
	}

	public int getProfileCount() {
		return this.profiles.size();
	}

	/**
	 * The profile is removed from memory and saved before cleanup starts, so callers see it gone
	 * at once. An unknown id throws a NullPointerException at the map removal.
	 */
	public void deleteProfile(final String profileId) {
		Profile profile = this.profilesById.get(profileId);
		this.profiles.remove(profile);
		this.profilesById.remove(profile.getId());
		this.save();

		InboxManager.getInstance().removeInbox(profile);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				FileUtils.deleteFile(MobiAuditBaseApplication.getStorageRoot() + profileId + "data.txt");
				FileUtils.deleteRecursively(MobiAuditBaseApplication.getStorageRoot() + profileId);
				InternalFiles.deleteFile(profileId);
				// A failure in the first database deletion skips the later ones in this block. The
				// separate try below still clears migrations.
				try {
					GeoTrackingDatabase.deleteGeoDatabase(profileId);
					RawDatasetDatabase.deleteRawDatabase(profileId);
					ProfileDatabase.deleteProfileDatabase(profileId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					DatabaseMigrator.clearMigrations(profileId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Keeps list order, so the first active profile is the earliest in the list.
	 */
	public ArrayList<Profile> getActiveProfiles() {
		ArrayList<Profile> activeProfiles = new ArrayList<Profile>();
		for (int i = 0; i < this.profiles.size(); i++) {
			Profile profile = this.profiles.get(i);
			if (profile.getActive()) {
				activeProfiles.add(profile);
			}
		}

		return activeProfiles;
	}

	/**
	 * Returns the first active profile that is MAJ and not logged out, or null when there is none.
	 */
	public Profile getActiveMajProfile() {
		ArrayList<Profile> activeProfiles = this.getActiveProfiles();
		Iterator<Profile> iterator = activeProfiles.iterator();

		while (iterator.hasNext()) {
			Profile profile = iterator.next();
			if (profile.isMAJ() && !profile.isMAJLogedOut()) {
				return profile;
			}
		}

		return null;
	}

	public Profile getProfile(String id) {
		return this.profilesById.get(id);
	}

	public Profile getProfileAt(int index) {
		return this.profiles.get(index);
	}

	/**
	 * Returns the live list, so callers that add or remove through it must keep the map in step
	 * and save themselves.
	 */
	public ArrayList<Profile> getProfileList() {
		return this.profiles;
	}

	/**
	 * The picked profile; when it is deleted or deactivated (or none was picked yet), the first
	 * active profile is picked instead, and null is returned while no profile is active.
	 */
	public Profile getActiveProfile() {
		Profile profile = this.getProfile( this.getActiveProfileId() );
		if (profile == null || !profile.getActive()) {
			ArrayList<Profile> activeProfiles = this.getActiveProfiles();
			if (activeProfiles.isEmpty()) {
				return null;
			}
			profile = activeProfiles.get(0);
			// Persisting the fallback makes later calls return the same profile directly.
			this.setActiveProfile(profile.getId());
		}
		return profile;
	}

	/**
	 * Runs once per process once a read has succeeded or found no file; a failed read is tried
	 * again by the next call.
	 */
	public void load() {
		if (loaded) {
			return;
		}

		// The flag is set before reading. Only the IOException path resets it, so a missing file,
		// even when the legacy import fails, counts as loaded.
		loaded = true;

		try {
			FileInputStream fis;
			InputStream inputStream;
			byte[] encodedProfiles;
			String profilesString;
			Gson jsonMapper;
			// openFileInput throws FileNotFoundException when the file does not exist, which sends
			// control to the legacy import below.
			fis = MobiAuditBaseApplication.getAppContext().openFileInput("profiles");
			// Must match the stream wrapping chosen in save(), or the bytes cannot be decoded.
			inputStream = MobiAuditBaseApplication.getInstance().isEncrypted() ? StreamUtils.decryptStream(fis) : fis;

			encodedProfiles = StreamUtil.readBytes(inputStream);
			profilesString = UrlEncoder.decodeText(encodedProfiles);
			jsonMapper = new Gson();
			Type type = new TypeToken<HashMap<String, Profile>>() {}.getType();
			this.profilesById = new HashMap<String, Profile>();
			this.profiles = new ArrayList<Profile>();

			this.profilesById = jsonMapper.fromJson(profilesString, type);
			Set<String> profileIds = this.profilesById.keySet();
			// The list order follows the map's key iteration order, not the order in the file,
			// because only the map is stored.
			for (String key : profileIds) {
				this.profiles.add(this.profilesById.get(key));
			}

			// Clean any Mobalytics Demo remanent profiles
			for (int i = 0; i < profiles.size(); i++) {
				Profile profile = this.profiles.get(i);
				if (profile.isMobalyticsDemo()) {
					this.profiles.remove(profile);
					this.profilesById.remove(profile.getId());
					// Because of the break, only the first demo profile found is removed. If two
					// are present, the second stays.
					break;
				}
			}
		}  catch(FileNotFoundException e) {
			Profile profile;
			String profileString;

			try {
				profileString = FileUtils.readFileText(ProfileStore.storageRoot + "multipleProfiles.txt");
				// An empty or "{}" legacy file returns without saving, so the next start tries the
				// import again. These returns also skip the start log entry below.
				if (profileString == null || profileString.length() == 0) {
					return;
				}

				if (profileString.equals("{}")) {
					return;
				}

				profileString = UrlEncoder.decode(profileString);


				Gson jsonMapper = new Gson();
				Type type = new TypeToken<HashMap<String, Profile>>() {}.getType();
				this.profilesById = new HashMap<String, Profile>();
				this.profiles = new ArrayList<Profile>();
				HashMap<String, Profile> legacyProfiles = jsonMapper.fromJson(profileString, type);
				Set<String> profileIds = legacyProfiles.keySet();
				for (String key : profileIds) {
					profile = legacyProfiles.get(key);
					// Each migrated profile gets a fresh random id and is indexed under it.
					profile.setId(UUID.randomUUID().toString());
					this.profiles.add(profile);
					this.profilesById.put(profile.getId(), profile);
				}

				// Writing "profiles" makes later starts read it instead of the legacy file.
				this.save();
				this.migratedFromLegacy = true;
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			// Not loaded: the next load() reads the file again.
			loaded = false;
		}

		// Reached after a normal read, a legacy import or a caught IOException.
		AuditLog.discardLog("APP START", "Application Launched");
	}

	/**
	 * True only after a legacy import succeeded in this process.
	 */
	public boolean isLegacyMigrated() {
		return this.migratedFromLegacy;
	}

	public void removeTourProfiles() {
		ArrayList<Profile> profiles = this.getProfileList();

		for (int i = 0; i < profiles.size(); i++) {
			Profile profile = profiles.get(i);
			if (profile.getIsTour()) {
				this.profiles.remove(profile);
				this.profilesById.remove(profile.getId());
				// Stepping back keeps i on the element that shifted into the removed slot. For [A,
				// T, B], T is removed at i=1, i drops to 0, then rises to 1 and reaches B.
				i--;
			} else {
				// Restores the active state that addDemoTourProfile recorded in wasActive.
				profile.setActive(profile.getWasActive());
			}
		}

		this.save();
	}

	/**
	 * Only the map is serialized, so the list order is not stored.
	 */
	public synchronized void save() {
		String json = new Gson().toJson(profilesById);
		json =UrlEncoder.encode(json);

		try {
			OutputStream fos = MobiAuditBaseApplication.getAppContext().openFileOutput("profiles",Context.MODE_PRIVATE);
			OutputStream encryptedStream = null;
			// When encrypting, the raw file stream is kept so it can be closed after the wrapping
			// stream.
			if (MobiAuditBaseApplication.getInstance().isEncrypted()) {
				encryptedStream = fos;
				fos = StreamUtils.encryptStream(fos);
			}
			fos.write(json.getBytes());
			fos.close();
			if (encryptedStream != null) {
				encryptedStream.close();
			}

		}catch(IOException e){
			e.printStackTrace();
			// The write error is rethrown unchecked, so callers cannot go on as if saved, and the
			// refresh below is skipped.
			throw new RuntimeException(e);
		}

		this.refreshShopperSettings();
	}

	/**
	 * This changes memory only, with no save, as do setProfileOAuth and setProfileVelocityUuid.
	 */
	public void setFirstSync(boolean firstSync) {
		for (int i = 0; i < this.profiles.size(); i++) {
			this.profiles.get(i).isFirstSync = firstSync;
		}
	}

	public void setProfileOAuth(String profileId, boolean isMobileAuthority) {
		this.profilesById.get(profileId).setOAuth(isMobileAuthority);
	}

	public void setSettings(Refreshable settings) {
		this.settings = settings;
	}

	/**
	 * An unknown id throws before anything is written. commit() writes the preference
	 * synchronously before the cache is updated.
	 */
	public void setActiveProfile(String profileId) {
		Profile profile = this.getProfile(profileId);
		if (profile == null) {
			throw new RuntimeException("No such profile!");
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext());
		sp.edit().putString("PREF_KEY_VNEXT_ACTIVE_PROFILE", profileId).commit();

		this.activeProfileId = profileId;
	}

	public void setProfileVelocityUuid(String profileId, String uuid) {
		Profile profile = this.profilesById.get(profileId);
		profile.setVelocityUserUuid(uuid);
	}

	public interface Refreshable {
		void refresh();
	}

	/**
	 * Records each profile's active state in wasActive and deactivates it, for removeTourProfiles
	 * to restore. The tour profile is added directly rather than through addProfile, so no inbox
	 * is created for it.
	 */
	public void addDemoTourProfile() {

		ArrayList<Profile> profiles = this.getProfileList();

		Iterator<Profile> iterator = profiles.iterator();
		while (iterator.hasNext()) {
			Profile profile = iterator.next();
			profile.setWasActive(profile.getActive());
			if (profile.getActive()) {
				profile.setActive(false);
			}
		}

		Profile profile = new Profile("demouser", "<DEMO_PASSWORD>", "https://ops.demo-host.example");
		profile.setIsTour(true);
		profile.setId(UUID.randomUUID().toString());
		profiles.add(profile);
		profilesById.put(profile.getId(), profile);
		this.save();
	}

	/**
	 * Keeps input order and duplicates.
	 */
	private ArrayList<String> collectUrls(ArrayList<Profile> profiles) {
		ArrayList<String> urls = new ArrayList<String>();

		for (Profile currentProfile:profiles) {
			urls.add(currentProfile.getUrl());
		}
		return urls;
	}


	/**
	 * Returns true when any profile was deleted or added.
	 */
	public synchronized boolean syncMspProfiles(List<SessionEntry> msps) {
		Profile majProfile = getActiveMajProfile();
		ArrayList<Profile> mspProfileList = getActiveProfiles();
		ArrayList<Profile> existingMspProfileList = new ArrayList<Profile>();
		boolean profilesChanged = false;
		List<String> mspUrlList = SessionEntry.extractUrls(msps);

		// Start removing profiles that are no longer used
		for (Profile mspProfile:mspProfileList) {
			if (mspProfile.isMAJ()) {
				continue;
			}
			if (!mspUrlList.contains(mspProfile.getUrl())) {
				deleteProfile(mspProfile.getId());
				profilesChanged = true;
			} else {
				existingMspProfileList.add(mspProfile);
			}
		}

		ArrayList<String> listOfExistingMspUrls = collectUrls(existingMspProfileList);
		// An inactive server profile still stands for its URL, so no second one is added for it.
		for (Profile profile:getProfileList()) {
			if (!profile.getActive() && !profile.isMAJ()) {
				listOfExistingMspUrls.add(profile.getUrl());
			}
		}

		// Here is where new ones are being added
		// Check if this is a new server to add
		for (SessionEntry msp:msps) {
			if (!listOfExistingMspUrls.contains(msp.getUrl())) {
				// Copies the MAJ profile's username and password. If no active MAJ profile exists,
				// this throws once a new URL needs a profile. Each addProfile call saves and
				// creates an inbox.
				Profile profile = new Profile(majProfile.getUsername(),majProfile.getPassword(),msp.getUrl());
				profile.setMspName(msp.getMspName());
				profile.setMspEmail(msp.getMspEmail());
				profile.setMspPhone(msp.getMspPhone());
				profile.setMspId(msp.getMspId());
				profile.setId(UUID.randomUUID().toString());
				addProfile(profile);
				profilesChanged = true;
			}
		}

		return profilesChanged;

	}

	/**
	 * Flips the active flag, clears the GCM registration id and saves, then reloads or removes the
	 * inbox to match. An unknown id throws a NullPointerException.
	 */
	public Profile toggleProfileActive(String profileId) {
		Profile profile = this.profilesById.get(profileId);
		profile.setActive(!profile.getActive());
		profile.setGCMRegistrationId(null);
		this.save();

		InboxManager inboxManager = InboxManager.getInstance();
		if (profile.getActive()) {
			inboxManager.reloadInbox(profile);
		} else {
			inboxManager.removeInbox(profile);
		}

		return profile;
	}
}
