/*
 * Exercises TDSClientImpl end to end against a StandInServer started on a free port before each
 * test and stopped after it. setUp leaves a client that has initialized authentication and logged
 * in, and each test builds its state through that client: createCampaign sends the CAMPAIGN JSON,
 * createOrUpdateTasks loads TASKS, and later reads check what the earlier calls left behind. Two
 * tests instead use their own HttpServer, which scripts one answer per call and counts the calls.
 * Helpers turn name-value pairs into filter maps and reduce a task list to a string of its
 * external ids, so an assertion such as "abc" checks both which tasks came back and their order.
 */
package org.talend.datastewardship.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StandInServer;

public class TDSClientImplTest {

    /**
     * setUp gives these credentials to both the StandInServer and the client; tests that need a
     * failing login pass a different password.
     */
    static final String USER = "steward";

    static final String PASSWORD = "secret";

    static final String TOKEN = "personal-token";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Read with MAPPER into TDSMergingCampaignWithParticipants, so members without a typed field,
     * such as taskType, states and workflow, travel as properties. The state Resolved has a blank
     * label, and fetchesTheCampaignDetailAndItsStates expects its name to take the label's place.
     * Only New has participants, so readsTheParticipantsOfAState expects an empty list for
     * Resolved.
     */
    private static final String CAMPAIGN = "{\"campaign\": {\"name\": \"c1\", \"label\": \"Customers\","
            + " \"taskType\": \"ARBITRATION\", \"states\": [{\"name\": \"New\", \"label\": \"To do\"},"
            + " {\"name\": \"Resolved\", \"label\": \" \"}], \"recordStructure\": {\"fields\": ["
            + "{\"name\": \"city\", \"type\": {\"frontType\": \"text\"}, \"mandatory\": true},"
            + " {\"name\": \"age\", \"type\": {\"frontType\": \"integer\"}, \"mandatory\": false}]},"
            + " \"arbitrationConfiguration\": {\"choices\": [{\"name\": \"yes\", \"label\": \"Yes\"}]},"
            + " \"workflow\": \"simple\"}, \"participants\": {\"New\": [\"steward\", \"ann\"]}}";

    /**
     * Tasks a and b carry no state and c is Resolved, and loadsAndReadsTasks expects a and b to
     * come back as New. City Paris matches a and c, Rome matches only b, and the ages differ, so
     * age 50 picks c alone.
     */
    private static final String TASKS = "[{\"externalId\": \"a\", \"record\": {\"city\": \"Paris\", \"age\": 30}},"
            + " {\"externalId\": \"b\", \"record\": {\"city\": \"Rome\", \"age\": 40}},"
            + " {\"externalId\": \"c\", \"state\": \"Resolved\", \"record\": {\"city\": \"Paris\", \"age\": 50}}]";

    private StandInServer server;

    private String url;

    private TDSClientImpl client;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which getPort reads back, so tests never clash
        // on a fixed port.
        server = StandInServer.start(0, USER, PASSWORD, TOKEN, 3600);
        url = "http://localhost:" + server.getPort();
        // initAuthentication returns the client itself, so the chain keeps the TDSClientImpl type,
        // and login then runs before any test body.
        client = new TDSClientImpl(url, USER, PASSWORD).initAuthentication();
        client.login();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void createCampaign() throws IOException {
        // Goes through the client's own createCampaign call, so every test that uses this helper
        // also depends on campaign creation working.
        client.createCampaign(MAPPER.readValue(CAMPAIGN, TDSMergingCampaignWithParticipants.class));
    }

    /**
     * Reads its arguments as name, value pairs: filters("city", "Paris", "size", 1) gives
     * {city=Paris, size=1}, and filters() gives an empty map. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name, a name that is not a String throws
     * ClassCastException, and a repeated name keeps its last value.
     */
    private static Map<String, Object> filters(Object... namesAndValues) {
        Map<String, Object> filters = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            filters.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return filters;
    }

    /**
     * Joins the externalId of each task in list order with no separator: tasks a, b, c give "abc",
     * an empty list gives "", and a task with no externalId adds the text null.
     */
    private static String externalIds(List<Map<String, Object>> tasks) {
        StringBuilder ids = new StringBuilder();
        for (Map<String, Object> task : tasks) {
            ids.append(task.get("externalId"));
        }
        return ids.toString();
    }

    @Test
    public void logsInChecksTheConnectionAndLogsOut() throws IOException {
        // Built with an explicit, empty map of HTTP settings and given its credentials again
        // through initAuthentication, so this path is checked apart from the one setUp uses.
        TDSClientImpl other = new TDSClientImpl(url, USER, PASSWORD, Collections.<String, String> emptyMap());
        other.initAuthentication(USER, PASSWORD);
        // The login response is expected to carry the issued token in its Authorization header as
        // a Bearer value.
        assertTrue(other.login().getFirstHeader("Authorization").getValue().startsWith("Bearer "));
        assertEquals(USER, other.getCurrentUser());
        other.checkConnection();
        assertEquals(200, other.logout().getStatusLine().getStatusCode());
    }

    @Test
    public void eachClientLogsInWithItsOwnCredentials() throws IOException {
        TDSClientImpl first = new TDSClientImpl(url, USER, PASSWORD);
        // Built and dropped only to show that making a client with a wrong password does not
        // affect the first client's login.
        new TDSClientImpl(url, USER, "wrong");
        assertEquals(200, first.initAuthentication().login().getStatusLine().getStatusCode());
    }

    /**
     * The timeout turns a login that waits forever for a pooled connection into a test failure
     * instead of a hang.
     */
    @Test(timeout = 10000)
    public void loginFailsOnAWrongPasswordAndWithoutCredentials() {
        TDSClientImpl wrong = new TDSClientImpl(url, USER, "wrong").initAuthentication();
        // One failure more than the login client's pool holds connections.
        for (int i = 0; i < 6; i++) {
            try {
                wrong.login();
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage().endsWith("username or password is not correct."));
            }
        }
        // With the server stopped, the expected message can only come from a credentials check
        // made before any connection is tried.
        server.stop();
        try {
            new TDSClientImpl(url, null, null).initAuthentication().login();
            fail();
        } catch (IOException e) {
            assertEquals("TDS user and password are not correctly set.", e.getMessage());
        }
    }

    @Test
    public void aCallAfterItsTokenDiedLogsInAgain() throws IOException {
        // Logging out drops the token, so getCampaigns must log in again by itself; no campaign
        // exists yet, hence the empty list.
        client.logout();
        assertEquals(Collections.emptyList(), client.getCampaigns(false));
    }

    @Test
    public void createsReadsAndUpdatesDataModels() throws IOException {
        // version has no typed field in TDSDataModel, so it is kept as a property and sent back
        // with the model.
        TDSDataModel model = MAPPER.readValue("{\"namespace\": \"ns\", \"name\": \"person\", \"version\": 1}",
                TDSDataModel.class);
        assertEquals("person", client.createDataModel(model).getName());
        model.setProperty("version", 2);
        client.updateDataModel(model);
        TDSDataModel read = client.getDataModel("ns", "person");
        assertEquals("ns", read.getNamespace());
        // Jackson reads a small JSON number as an Integer, which is why it compares equal to 2
        // here.
        assertEquals(2, read.getProperties().get("version"));
    }

    @Test
    public void anUnknownCampaignOrDataModelAnswersNull() throws IOException {
        // Each read or write on a name the server does not know is expected to return null rather
        // than throw.
        assertNull(client.getDataModel("ns", "none"));
        assertNull(client.getCampaign("none"));
        assertNull(client.getMergingCampaign("none"));
        assertNull(client.getTasks("none", filters()));
        assertNull(client.createOrUpdateTasks("none", TASKS));
        assertNull(client.fetchCampaignDetail("none"));
        assertNull(client.fetchCampaignStateLabelNameMap("none"));
    }

    @Test
    public void createsReadsAndUpdatesCampaigns() throws IOException {
        createCampaign();
        // getCampaigns(true) asks for owned campaigns, and the client that created c1 is expected
        // to own it.
        assertEquals("c1", client.getCampaigns(true).get(0).get("name"));
        assertEquals("c1", MAPPER.readValue(client.getCampaign("c1"), Map.class).get("name"));
        TDSMergingCampaignWithParticipants campaign = client.getMergingCampaign("c1");
        assertEquals("Customers", campaign.getCampaign().getLabel());
        campaign.getCampaign().setLabel("Clients");
        client.updateCampaign(campaign);
        TDSMergingCampaignWithParticipants updated = client.getMergingCampaign("c1");
        assertEquals("Clients", updated.getCampaign().getLabel());
        // workflow was never typed, so finding it after the update and the read shows that
        // properties survive the round trip.
        assertEquals("simple", updated.getCampaign().getProperties().get("workflow"));
        // owners is not in CAMPAIGN, and the server is expected to add the creating user as its
        // only owner.
        assertEquals(Collections.singletonList(USER), updated.getCampaign().getProperties().get("owners"));
    }

    @Test
    public void updateCampaignWaitsWhileTheCampaignIsDisabled() throws IOException {
        AtomicInteger calls = new AtomicInteger();
        // Answers the first call with a 400 and the code TDS_ALL_CAMPAIGN_DISABLED and every later
        // call with 200, counting the calls.
        HttpServer disabledOnce = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        disabledOnce.createContext("/", exchange -> {
            boolean first = calls.incrementAndGet() == 1;
            byte[] body = (first ? "{\"code\": \"TDS_ALL_CAMPAIGN_DISABLED\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(first ? 400 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        disabledOnce.start();
        try {
            // No login is made here, so the two calls counted below mean the update was sent once,
            // got the disabled code and was sent once more, with no other request in between.
            new TDSClientImpl("http://localhost:" + disabledOnce.getAddress().getPort(), USER, PASSWORD)
                    .updateCampaign(MAPPER.readValue(CAMPAIGN, TDSMergingCampaignWithParticipants.class));
            assertEquals(2, calls.get());
        } finally {
            disabledOnce.stop(0);
        }
    }

    @Test
    public void fetchesTheCampaignDetailAndItsStates() throws IOException {
        createCampaign();
        CampaignDetail detail = client.fetchCampaignDetail("c1");
        assertEquals("c1", detail.getName());
        assertEquals("Customers", detail.getLabel());
        assertEquals("ARBITRATION", detail.getType());
        // Today's date as yyyy-MM-dd, so the creation date is expected to be the day this test
        // created the campaign, to the day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), detail.getCreationDate());
        // States come back as labels in the campaign's order, with the blank label of Resolved
        // replaced by its name.
        assertEquals(Arrays.asList("To do", "Resolved"), detail.getStates());
        // Fields keep the order of recordStructure.fields, and each type is taken from the field's
        // frontType.
        assertEquals("age", detail.getFields().get(1).getName());
        assertEquals("integer", detail.getFields().get(1).getType());
        assertTrue(detail.getFields().get(0).isMandatory());
        assertFalse(detail.getFields().get(1).isMandatory());
        assertEquals("Yes", detail.getChoices().get(0).getLabel());
        // The map is keyed by label and gives the state name, so To do maps to New.
        Map<String, String> states = client.fetchCampaignStateLabelNameMap("c1");
        assertEquals("New", states.get("To do"));
        assertEquals("Resolved", states.get("Resolved"));
    }

    @Test
    public void readsTheParticipantsOfAState() throws IOException {
        createCampaign();
        assertEquals(Arrays.asList("steward", "ann"), client.getParticipants("c1", "New"));
        assertEquals(Collections.emptyList(), client.getParticipants("c1", "Resolved"));
    }

    @Test
    public void loadsAndReadsTasks() throws IOException {
        createCampaign();
        List<Map<String, Object>> loaded = client.createOrUpdateTasks("c1", TASKS);
        assertEquals("New", loaded.get(0).get("state"));
        assertEquals("Resolved", loaded.get(2).get("state"));
        // Sending the changed map back must update task a rather than add a fourth task, as the
        // "abc" below shows.
        loaded.get(0).put("state", "Resolved");
        client.createOrUpdateTasks("c1", MAPPER.writeValueAsString(Collections.singletonList(loaded.get(0))));
        assertEquals("abc", externalIds(client.getTasks("c1", filters())));
        assertEquals("ac", externalIds(client.getTasks("c1", filters("city", "Paris"))));
        // Pages count from 0: with size 2, page 0 holds a and b and page 1 holds only c.
        assertEquals("c", externalIds(client.getTasks("c1", filters("page", 1, "size", 2))));
        // After the update, a and c are the Resolved tasks.
        assertEquals("ac", externalIds(client.getTasks("c1", "Resolved", filters())));
        assertEquals("c", externalIds(client.getTasks("c1", "Resolved", filters("age", 50))));
    }

    @Test
    public void consumesResolvedTasks() throws IOException {
        createCampaign();
        client.createOrUpdateTasks("c1", TASKS);
        List<TDSTask> toConsume = client.getTasksToConsume("c1", "?size=10");
        // Only c is Resolved, so one task comes back even though the size allows ten.
        assertEquals(1, toConsume.size());
        assertEquals("c", toConsume.get(0).getProperties().get("externalId"));
        assertEquals("c", externalIds(client.consumeTasks("c1", toConsume)));
        // Consumed tasks no longer appear among the campaign's tasks.
        assertEquals("ab", externalIds(client.getTasks("c1", filters())));
    }

    @Test
    public void deletesTasksByExternalIdsByStateAndByFilters() throws IOException {
        createCampaign();
        client.createOrUpdateTasks("c1", TASKS);
        // Loading TASKS twice gives two tasks per external id: a, a, b, b, c, c.
        client.createOrUpdateTasks("c1", TASKS);
        // x matches no task and is skipped, while both copies of a, which are New, are removed and
        // returned.
        assertEquals("aa", externalIds(client.deleteTasks("c1", "New", Arrays.asList("a", "x"))));
        // Both copies of c are Resolved and in Paris, but size 1 limits the deletion to one, so
        // one c remains.
        assertEquals("c", externalIds(client.deleteTasks("c1", "Resolved", filters("city", "Paris", "size", 1))));
        // With no state, the filter deletes across states and removes both copies of b.
        assertEquals("bb", externalIds(client.deleteTasks("c1", filters("city", "Rome"))));
        assertEquals("c", externalIds(client.getTasks("c1", filters())));
    }

    @Test
    public void editsTheExternalIdOfATask() throws IOException {
        createCampaign();
        client.createOrUpdateTasks("c1", TASKS);
        // With an empty resource, the first task to consume is c, the only Resolved one.
        TDSTask task = client.getTasksToConsume("c1", "").get(0);
        assertEquals("z", externalIds(client.editExternalID("c1", "Resolved", task, "z")));
        assertEquals("abz", externalIds(client.getTasks("c1", filters())));
        // The renamed task is Resolved, not New, so nothing is edited and the result is an empty
        // list rather than an exception.
        assertEquals("", externalIds(client.editExternalID("c1", "New", task, "y")));
    }
}
