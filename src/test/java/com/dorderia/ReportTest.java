/*
 * Checks what DorderiaClient sends for actions and leads, as seen by the test server. An action
 * reported before init is held and sent first after it, and metadata becomes query parameters. An
 * empty name is refused with a log, and a lead is sent with its fields and the device id.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ReportTest extends ServerTestCase {

    @Test
    public void actionsAreSentWithTheirMetadataAndHeldUntilInit() throws Exception {
        Dorderia.getInstance(context);
        // Reported before init, so it is held; it still carries the secret, since credentials are
        // added only when a report is posted.
        Dorderia.reportAction("opened", null);
        initialize();
        DorderiaActionMetaData metaData = new DorderiaActionMetaData();
        metaData.setActionType("purchase");
        metaData.setActionDetails("red shoes");
        metaData.setActionMetric(3);
        metaData.setActionLength(40);
        Dorderia.reportAction("bought", metaData);
        // The held action goes out first because onInitialized posts held reports ahead of any
        // later one.
        await(() -> recorded("/api/v1/action").size() == 2);

        Map<String, String> held = recorded("/api/v1/action").get(0);
        assertEquals("opened", held.get("name"));
        assertEquals("app-secret", held.get("secret"));
        // Null metadata adds no type parameter.
        assertNull(held.get("type"));
        Map<String, String> bought = recorded("/api/v1/action").get(1);
        assertEquals("bought", bought.get("name"));
        assertEquals("purchase", bought.get("type"));
        assertEquals("red shoes", bought.get("details"));
        assertEquals("3", bought.get("metric"));
        assertEquals("40", bought.get("length"));
    }

    @Test
    public void actionWithoutNameIsRefused() throws Exception {
        initialize();
        Dorderia.reportAction("", new DorderiaActionMetaData());
        // A valid action after the refused one shows when the queue has run, and drain lets any
        // late request land before counting.
        Dorderia.reportAction("after", null);
        awaitRecord("/api/v1/action");
        drain();
        assertEquals(1, recorded("/api/v1/action").size());
        assertTrue(ShadowLog.getLogsForTag("Dorderia").stream()
                .anyMatch(log -> log.msg.contains("invalid checkpoint name")));
    }

    @Test
    public void leadIsAssociatedWithThisDevice() throws Exception {
        Dorderia dorderia = initialize();
        DorderiaLead lead = new DorderiaLead();
        lead.setEmail("ann@example.com");
        lead.setFirstName("Ann");
        lead.setLastName("Lee");
        dorderia.associateLead(lead);
        Map<String, String> record = awaitRecord("/api/v1/lead");
        assertEquals("ann@example.com", record.get("email"));
        assertEquals("Ann", record.get("first_name"));
        assertEquals("Lee", record.get("last_name"));
        // A device id is generated on the first send if none is stored, so it is never empty.
        assertFalse(record.get("device_id").isEmpty());
    }
}
