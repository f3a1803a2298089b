package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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
        String onDisk = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("alice"));
        assertFalse(onDisk.contains(id));

        store.loaded = false;
        store.load();
        Profile read = store.getProfile(id);
        assertNotSame(saved, read);
        assertEquals("alice", read.getUsername());
    }
}
