/*
 * Runs one pass through the data-stewardship client and prints the result of each call. It logs
 * in, creates a data model and a campaign named "customers", and loads three tasks into that
 * campaign. It then sends the first task back with a new state, fetches the tasks to consume and
 * passes them on, and prints the campaign detail. Last, a second client posts an XML task
 * document, and the first client logs out. Every call after the campaign is created names
 * "customers", so the campaign must exist before any task call is made.
 */
package example;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.talend.datastewardship.client.CampaignDetail;
import org.talend.datastewardship.client.TDSClientImpl;
import org.talend.datastewardship.client.TDSConstants;
import org.talend.datastewardship.client.TDSDataModel;
import org.talend.datastewardship.client.TDSMergingCampaignWithParticipants;
import org.talend.datastewardship.client.TDSTask;
import org.talend.datastewardship.server.task.creation.TaskLoadClient;

/**
 * One short tour of the library. Arguments: root URL, user and password, by default those of the
 * stand-in server in stubs/.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The arguments are read by position, so one argument sets only the URL and two also set
        // the user; any argument that is missing takes the default written here.
        String url = args.length > 0 ? args[0] : "http://localhost:19999";
        String user = args.length > 1 ? args[1] : "steward";
        String password = args.length > 2 ? args[2] : "secret";
        ObjectMapper mapper = new ObjectMapper();

        // The value returned by initAuthentication is kept as the client, and every later call
        // except the XML load goes through it.
        TDSClientImpl client = new TDSClientImpl(url, user, password).initAuthentication();
        HttpResponse login = client.login();
        System.out.println("Logged in as " + client.getCurrentUser() + ": " + login.getStatusLine());

        TDSDataModel model = new TDSDataModel();
        model.setNamespace(TDSConstants.SCHEMAS_NAMESPACE);
        model.setName("customer");
        // The fields value is a List parsed from a JSON array, so it is written out as a JSON
        // array holding the two field names.
        model.setProperty("fields", mapper.readValue("[\"name\", \"city\"]", List.class));
        System.out.println("Data model created: " + mapper.writeValueAsString(client.createDataModel(model)));

        // The participants map puts the logged-in user on the New state. The record structure
        // declares name (mandatory) and city, the same keys the task records below use.
        client.createCampaign(mapper.readValue("{\"campaign\": {\"name\": \"customers\", \"label\": \"Customers\","
                + " \"taskType\": \"RESOLUTION\", \"states\": [{\"name\": \"New\", \"label\": \"To check\"},"
                + " {\"name\": \"Resolved\", \"label\": \"Checked\"}], \"recordStructure\": {\"fields\": ["
                + "{\"name\": \"name\", \"type\": {\"frontType\": \"text\"}, \"mandatory\": true},"
                + " {\"name\": \"city\", \"type\": {\"frontType\": \"text\"}, \"mandatory\": false}]}},"
                + " \"participants\": {\"New\": [\"" + user + "\"]}}", TDSMergingCampaignWithParticipants.class));
        System.out.println("Campaign created: " + client.getCampaign("customers"));

        List<Map<String, Object>> tasks = client.createOrUpdateTasks("customers",
                "[{\"externalId\": \"1\", \"record\": {\"name\": \"Ann\", \"city\": \"Paris\"}},"
                        + " {\"externalId\": \"2\", \"record\": {\"name\": \"Bob\", \"city\": \"Rome\"}},"
                        + " {\"externalId\": \"3\", \"record\": {\"name\": \"Eve\", \"city\": \"Oslo\"}}]");
        System.out.println("Tasks loaded: " + tasks);
        System.out.println("Tasks listed: " + client.getTasks("customers", Collections.<String, Object> emptyMap()));

        // The first map returned by the load is changed in place: only its state is replaced, and
        // the whole map is sent back as a one-element JSON array.
        Map<String, Object> resolved = tasks.get(0);
        resolved.put("state", TDSConstants.TASK_STATE_RESOLVED);
        System.out.println("Task resolved: "
                + client.createOrUpdateTasks("customers", mapper.writeValueAsString(Collections.singletonList(resolved))));

        // The list returned here is handed to consumeTasks unchanged.
        List<TDSTask> toConsume = client.getTasksToConsume("customers", "");
        System.out.println("Tasks to consume: " + toConsume);
        System.out.println("Tasks consumed: " + client.consumeTasks("customers", toConsume));

        CampaignDetail detail = client.fetchCampaignDetail("customers");
        StringBuilder fields = new StringBuilder();
        // Each field adds a space, its name, a colon and its type, so with two fields the printed
        // text reads "fields name:T city:T", where T is each field's getType result.
        for (CampaignDetail.RecordField field : detail.getFields()) {
            fields.append(' ').append(field.getName()).append(':').append(field.getType());
        }
        System.out.println("Campaign detail: " + detail.getName() + ", " + detail.getLabel() + ", " + detail.getType()
                + ", created " + detail.getCreationDate() + ", states " + detail.getStates() + ", fields" + fields);

        TaskLoadClient taskLoad = new TaskLoadClient(url + "/taskload", user, password);
        System.out.println("XML tasks loaded: " + taskLoad.doLoad("<tasks><task externalId=\"4\">Dan</task></tasks>"));

        System.out.println("Logged out: " + client.logout().getStatusLine());
    }
}
