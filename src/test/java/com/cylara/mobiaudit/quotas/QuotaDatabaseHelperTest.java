package com.cylara.mobiaudit.quotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;

import database.MigrationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuotaDatabaseHelperTest {

    @Test
    public void quotaDatabaseReopensWithItsKeyAndRefusesAnother() {
        QuotaDatabaseHelper helper = new QuotaDatabaseHelper(MobiAuditBaseApplication.getAppContext(), "S1", "key-one");
        QuotaFamilie family = new QuotaFamilie();
        family.clientId = 7;
        family.id = 42;
        family.name = "Retail";
        helper.insertFamily(family);
        helper.updateVersion("v3");
        helper.close();

        QuotaDatabaseHelper again = new QuotaDatabaseHelper(MobiAuditBaseApplication.getAppContext(), "S1", "key-one");
        assertEquals("v3", again.getVersion());
        Cursor families = again.getFamilies(7);
        assertTrue(families.moveToFirst());
        assertEquals("Retail", families.getString(1));
        families.close();
        again.close();

        try {
            new QuotaDatabaseHelper(MobiAuditBaseApplication.getAppContext(), "S1", "key-two");
            fail("opened with the wrong key");
        } catch (MigrationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("file is not a database"));
        }
    }
}
