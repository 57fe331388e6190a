/*
 * Runs TaskLoadClient against a StandInServer started for each test, sending XML task documents to
 * its taskload path. The tests check that a valid document loads from a String and from a Reader,
 * that wrong credentials or malformed XML throw TaskLoadException, and that a path the server does
 * not serve makes doLoad return false.
 */
package org.talend.datastewardship.server.task.creation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StandInServer;

public class TaskLoadClientTest {

    /**
     * The ampersand is escaped as &amp; so the document is well formed, unlike the unclosed
     * "<tasks>" used later.
     */
    private static final String TASKS = "<tasks>\n<task externalId=\"a\">Paris &amp; Rome</task>\n</tasks>";

    private StandInServer server;

    private String url;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0, "steward", "secret", "personal-token", 3600);
        url = "http://localhost:" + server.getPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadsAnXmlTaskDocument() throws Exception {
        TaskLoadClient client = new TaskLoadClient(url + "/taskload", "steward", "secret");
        // validate runs first and is expected not to throw when the credentials are correct.
        client.validate();
        assertTrue(client.doLoad(TASKS));
        assertTrue(client.doLoad(new StringReader(TASKS)));
    }

    @Test
    public void aForbiddenOrFailedLoadThrowsAndAnotherStatusIsFalse() throws Exception {
        assertLoadFails(new TaskLoadClient(url + "/taskload", "steward", "wrong"), TASKS);
        assertLoadFails(new TaskLoadClient(url + "/taskload", "steward", "secret"), "<tasks>");
        // An unknown path is expected to give a status that doLoad neither accepts nor throws on,
        // so it returns false.
        assertFalse(new TaskLoadClient(url + "/other", "steward", "secret").doLoad(TASKS));
    }

    /**
     * Passes only when doLoad throws TaskLoadException. The catch does not take the AssertionError
     * from fail(), so a load that succeeds fails the test, and any other exception propagates.
     */
    private static void assertLoadFails(TaskLoadClient client, String tasks) throws Exception {
        try {
            client.doLoad(tasks);
            fail();
        } catch (TaskLoadException e) {
            // expected
        }
    }
}
