/*
 * Covers how ProfileStore persists profiles. A created profile is written to the app's private
 * "profiles" file with neither its username nor its id in plain text. After a forced reload it
 * comes back as a new object. With that file deleted, a URL-encoded JSON map in the older external
 * multipleProfiles.txt is migrated and given new ids. Both tests clear the singleton's loaded flag
 * and call load to force a read from disk.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;

import app.storage.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    @Test
    public void profilesFileIsEncryptedOnDiskAndReadBack() throws Exception {
        ProfileStore store = ProfileStore.getInstance();
        String id = store.createProfile("alice", "alice-pass", "https://localhost:1");
        Profile saved = store.getProfile(id);

        File file = new File(MobiAuditBaseApplication.getAppContext().getFilesDir(), "profiles");
        // ISO-8859-1 maps every byte to one char, so the raw file can be searched without decoding
        // errors.
        String onDisk = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("alice"));
        assertFalse(onDisk.contains(id));

        store.loaded = false;
        store.load();
        Profile read = store.getProfile(id);
        // A different object with the same data shows the profile was parsed from the file, not
        // taken from memory.
        assertNotSame(saved, read);
        assertEquals("alice", read.getUsername());
    }

    /** A first start after an update from the older single-file store: each profile is found under its new id. */
    @Test
    public void legacyProfilesAreFoundUnderTheirNewIds() throws Exception {
        // Deleting the current file leaves only the legacy file for load to find.
        new File(MobiAuditBaseApplication.getAppContext().getFilesDir(), "profiles").delete();
        File legacy = new File(FileUtils.getExternalDir(), ProfileStore.storageRoot + "multipleProfiles.txt");
        legacy.getParentFile().mkdirs();
        // The legacy content is JSON keyed by username, URL-encoded as a whole.
        Files.write(legacy.toPath(), URLEncoder.encode("{\"bob\":{\"username\":\"bob\",\"password\":\"bob-pass\","
                + "\"url\":\"https://localhost:1\"}}", "UTF-8").getBytes(StandardCharsets.UTF_8));
        ProfileStore store = ProfileStore.getInstance();
        store.loaded = false;
        store.load();
        Profile migrated = store.getProfileList().get(0);
        assertEquals("bob", migrated.getUsername());
        // The migrated profile is registered under the id it was given, so looking up that id
        // returns the same instance.
        assertSame(migrated, store.getProfile(migrated.getId()));
    }
}
