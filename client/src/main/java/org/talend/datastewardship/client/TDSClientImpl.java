/*
 * Implements TDSClient as a REST client. Each public method builds a resource path with TDSUtils
 * from a core or schema API root, wraps one TDSConnection request in a TDSCaller lambda, and runs
 * it through tdsConn.callWithRetry. The JSON reply is then turned into maps, lists or model
 * objects by the shared ObjectMapper. Connection settings live in static fields that the
 * URL-taking constructor overwrites, so every instance reads the most recently given path
 * prefixes. A null reply is read as "not found" and yields null, while I/O failures are logged
 * and, in most methods, rethrown as RuntimeException. login refuses to run until the connection
 * reports both a user and a password.
 */
package org.talend.datastewardship.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from the connection and the shared static settings. Methods that send a body
 * serialize it first in their own try block, so a serialization failure and a request failure
 * produce different log messages.
 */
public class TDSClientImpl implements TDSClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(TDSClientImpl.class);

    /**
     * One mapper shared by all instances and subclasses, used both to serialize request payloads
     * and to parse replies. Reading into the raw List.class yields a list of Jackson's default
     * untyped values (maps for JSON objects), not checked against the declared element type.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * These settings are static, so they are shared by every instance. The URL constructor writes
     * them, and getCoreApiRoot and getSchemaApiRoot read them at request time. Building a second
     * client with other values therefore changes the paths used by the first, although
     * TDS_ROOT_URL only matters when a connection is created.
     */
    protected static String TDS_ROOT_URL;

    protected static String TDS_USER;

    protected static String TDS_PASSWORD;

    protected static String TDS_CORE_URL;

    protected static String TDS_SCHEMA_URL;

    protected static String TDS_API_VERSION;

    /**
     * The single connection through which every request of this instance goes; it also holds the
     * authentication passed in by initAuthentication.
     */
    protected TDSConnection tdsConn;

    /**
     * The credentials this client was built with, kept per instance for initAuthentication().
     */
    private final String user;

    private final String password;

    /**
     * Uses the connection settings already held by the static fields.
     */
    public TDSClientImpl() {
        // Takes whatever values the static fields hold at this moment, so the settings must
        // already have been written by the URL-taking constructor.
        tdsConn = new TDSConnection(TDS_ROOT_URL, TDS_CORE_URL);
        user = TDS_USER;
        password = TDS_PASSWORD;
    }

    public TDSClientImpl(String url, String username, String password) {
        // Delegates with an empty HTTP configuration map.
        this(url, username, password, new HashMap<String, String>());
    }

    public TDSClientImpl(String url, String username, String password, Map<String, String> httpConfig) {
        // Writing the statics here is what lets a later no-argument construction reuse these
        // settings.
        TDS_ROOT_URL = url;
        TDS_USER = username;
        TDS_PASSWORD = password;
        this.user = username;
        this.password = password;
        // With these values the core root is "" + "/api/v1" = "/api/v1" and the schema root is
        // "/schemaservice/api/v1".
        TDS_CORE_URL = "";
        TDS_SCHEMA_URL = "/schemaservice";
        TDS_API_VERSION = "/api/v1";
        // Unlike the no-argument constructor, this one passes the HTTP configuration map to the
        // connection.
        tdsConn = new TDSConnection(TDS_ROOT_URL, TDS_CORE_URL, httpConfig);
    }

    @Override
    public void setRetryOnTimeout(int retryOnTimeout)
    {
        // Delegates entirely to the connection; this class keeps no retry setting of its own.
        tdsConn.setRetryOnTimeout(retryOnTimeout);
    }

    /**
     * Inits authentication on the connection with the given credentials.
     */
    @Override
    public TDSClientImpl initAuthentication(String user, String password) {
        // Credentials given here go only to the connection and are not stored in the user and
        // password fields. A later call to the no-argument overload therefore still uses the
        // values from construction. Returns this so the call can be chained after the constructor.
        tdsConn.initAuthentication(user, password);
        return this;
    }

    /**
     * Init authentication with the user and password set up at construction
     */
    @Override
    public TDSClientImpl initAuthentication() {
        // Reuses the per-instance credentials rather than the static TDS_USER and TDS_PASSWORD, so
        // another client constructed since then does not change them.
        return initAuthentication(user, password);
    }

    @Override
    public List<Map<String, Object>> createOrUpdateTasks(final String campaignName, final String tasksJson) {
        try {
            // The lambda computes the resource path each time it is invoked, so a retried call
            // sees the current core root. campaignName and tasksJson are final so the lambda may
            // capture them.
            TDSCaller<String> caller = () -> {
                return tdsConn.putWithResponseBody(TDSUtils.getOwnedTaskResource(getCoreApiRoot(), campaignName),
                                                   tasksJson);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: campaignName=" + campaignName + ", payload=" + tasksJson + ", Response: " + response);
            }
            // A null reply is taken to mean the campaign does not exist, and the caller gets null.
            if (response == null) {
                LOGGER.error("Campaign={} was not found.", campaignName);
                return null;
            }
            return MAPPER.readValue(response, List.class); //$NON-NLS-1$
        } catch (IOException e) {
            LOGGER.error("Can't create/update tasks with campaignName=" + campaignName //$NON-NLS-1$
                    + ", payload=" + tasksJson, e); //$NON-NLS-1$
        }
        return null;
    }

    @Override
    public List<Map<String, Object>> consumeTasks(String campaignName, List<TDSTask> taskList) {
        try {
            // Converts the TDSTask list into the consume payload and delegates to the String
            // overload. If serialization fails, null is returned and no request is sent.
            String tasksJson = MAPPER.writeValueAsString(TDSUtils.buildConsumeTasksPayload(taskList));
            return consumeTasks(campaignName, tasksJson);
        } catch (JsonProcessingException e) {
            LOGGER.error("Can't serialize task list=" + taskList, e); //$NON-NLS-1$
        }
        return null;

    }

    @Override
    public List<Map<String, Object>> consumeTasks(final String campaignName, final String tasksJson) {
        try {
            TDSCaller<String> caller = () -> {
                // POSTs the caller's JSON unchanged to the consume-tasks resource of the campaign.
                return tdsConn.postWithResponseBody(TDSUtils.getConsumeTasksResource(getCoreApiRoot(), campaignName), tasksJson);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: campaignName=" + campaignName + ", tasksJson=" + tasksJson
                        + ", Response: " + response); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (response == null) {
                LOGGER.error("Campaign={} was not found.", campaignName);
                return null;
            }
            return MAPPER.readValue(response, List.class); //$NON-NLS-1$
        } catch (IOException e) {
            // Like createOrUpdateTasks, this overload returns null on failure instead of throwing.
            LOGGER.error("Can't consume tasks with campaignName=" + campaignName //$NON-NLS-1$
                    + ", taskList=" + tasksJson, e); //$NON-NLS-1$
        }
        return null;
    }

    @Override
    public List<Map<String, Object>> deleteTasks(final String campaignName, final String taskState,
            Map<String, Object> parameters) {
        try {
            TDSCaller<String> caller = () -> {
                // Deletes the caller's tasks in one state, passing the extra parameters along with
                // the DELETE request.
                return tdsConn.delete(TDSUtils.getOwnedTasksQueryResource(getCoreApiRoot(), campaignName, taskState), parameters);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: campaignName=" + campaignName + ", taskState=" + taskState
                        + ", Response: " + response); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (response == null) {
                LOGGER.error("Campaign={} was not found.", campaignName);
                return null;
            }
            return MAPPER.readValue(response, List.class); //$NON-NLS-1$
        } catch (IOException e) {
            String message = "Can't delete tasks with campaignName=" + campaignName //$NON-NLS-1$
                    + ", taskState=" + taskState; //$NON-NLS-1$
            LOGGER.error(message, e);
            // The message is built once so the log entry and the exception carry the same text.
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public List<Map<String, Object>> deleteTasks(final String campaignName, Map<String, Object> parameters) {
        try {
            TDSCaller<String> caller = () -> {
                // The same as the state-specific overload but aimed at the owned-task resource, so
                // no state narrows the deletion.
                return tdsConn.delete(TDSUtils.getOwnedTaskResource(getCoreApiRoot(), campaignName), parameters);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: campaignName=" + campaignName + ", Response: " + response); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (response == null) {
                LOGGER.error("Campaign={} was not found.", campaignName);
                return null;
            }
            return MAPPER.readValue(response, List.class); //$NON-NLS-1$
        } catch (IOException e) {
            String message = "Can't delete tasks with campaignName=" + campaignName; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public List<Map<String, Object>> deleteTasks(String campaignName, String taskState, List<String> externalIdList) {
        try {
            TDSCaller<String> caller = () -> {
                // The external IDs are placed into the resource path by TDSUtils, not sent as a
                // body, and no extra parameters are passed.
                return tdsConn.delete(TDSUtils.getDeleteTasksResource(getCoreApiRoot(), campaignName, taskState, externalIdList));
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: campaignName=" + campaignName + ", taskState=" + taskState + ", externalIdList=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + externalIdList + ", Response: " + response);
            }
            if (response == null) {
                LOGGER.error("Campaign={} was not found.", campaignName);
                return null;
            }
            return MAPPER.readValue(response, List.class); //$NON-NLS-1$
        } catch (IOException e) {
            String message = "Can't delete tasks with campaignName=" + campaignName //$NON-NLS-1$
                    + ", taskState=" + taskState + ", externalIdList=" + externalIdList; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public List<TDSTask> getTasksToConsume(String campaignName, String resolvedTasksResource) {
        try {
            TDSCaller<String> caller = () -> {
                // resolvedTasksResource is appended unchanged to the resolved-state query path
                // with no separator added, so the caller must supply a suffix that is already
                // formatted.
                return tdsConn.get(TDSUtils.getOwnedTasksQueryResource(getCoreApiRoot(), campaignName, TDSConstants.TASK_STATE_RESOLVED) + resolvedTasksResource);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: campaignName=" + campaignName + ", resource=" + resolvedTasksResource
                        + ", Response: " + response); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (response == null) {
                LOGGER.error("Campaign={} was not found.", campaignName);
                return null;
            }
            // Builds an ArrayList<TDSTask> type so Jackson creates typed TDSTask elements instead
            // of the maps that the other task queries return.
            CollectionType taskListType = MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, TDSTask.class);
            return MAPPER.readValue(response, taskListType); //$NON-NLS-1$
        } catch (IOException e) {
            String message = "Can't get tasks to consume with campaignName=" + campaignName //$NON-NLS-1$
                    + ", resource=" + resolvedTasksResource; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }

    }

    @Override
    public List<Map<String, Object>> getTasks(final String campaignName, Map<String, Object> parameters) {
        try {
            TDSCaller<String> caller = () -> {
                // Lists the caller's tasks in the campaign with the given parameters, in any
                // state.
                return tdsConn.get(TDSUtils.getOwnedTaskResource(getCoreApiRoot(), campaignName), parameters);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: campaignName=" + campaignName + ", Response: " + response); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (response == null) {
                LOGGER.error("Campaign={} was not found.", campaignName);
                return null;
            }
            return MAPPER.readValue(response, List.class); //$NON-NLS-1$
        } catch (IOException e) {
            String message = "Can't get tasks with campaignName=" + campaignName; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public List<Map<String, Object>> getTasks(final String campaignName, String state, Map<String, Object> parameters) {
        try {
            TDSCaller<String> caller = () -> {
                // The same as the overload above but narrowed to one state by the query resource.
                return tdsConn.get(TDSUtils.getOwnedTasksQueryResource(getCoreApiRoot(), campaignName, state), parameters);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: campaignName=" + campaignName + ", Response: " + response); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (response == null) {
                LOGGER.error("Campaign={} was not found.", campaignName);
                return null;
            }
            return MAPPER.readValue(response, List.class); //$NON-NLS-1$
        } catch (IOException e) {
            String message = "Can't get tasks with campaignName=" + campaignName; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public TDSDataModel getDataModel(final String namespace, final String name) throws IOException {
        try {
            TDSCaller<String> caller = () -> {
                // Uses getWithResponse rather than get. As elsewhere, a null reply is handled
                // below as a missing model.
                return tdsConn.getWithResponse(TDSUtils.getSchemaResource(getSchemaApiRoot(), namespace, name));
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: dataModel=" + name + ", namespace=" + namespace); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (response == null) {
                // A missing data model is logged at info level, not error, and returns null rather
                // than throwing.
                LOGGER.info("DataModel=" + name + " in namespace=" + namespace + " was not found."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return null;
            }
            return MAPPER.readValue(response, TDSDataModel.class);
        } catch (IOException e) {
            String message = "Can't get dataModel=" + name + " in namespace=" + namespace; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.error(message, e);
            // Although IOException is declared, request and parse failures leave this method as
            // RuntimeException.
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public List<Map<String, Object>> getCampaigns(boolean owned) {
        String resource;
        // owned selects the campaigns the current user owns; otherwise the general campaigns
        // resource is queried.
        if (owned) {
            resource = TDSUtils.getOwnedCampaignsResource(getCoreApiRoot());
        } else {
            resource = TDSUtils.getCampaignsResource(getCoreApiRoot());
        }
        try {
            TDSCaller<String> caller = () -> {
                return tdsConn.getWithResponse(resource);
            };
            String response = tdsConn.callWithRetry(caller);
            if (response == null) {
                LOGGER.info("Can't get campaigns."); //$NON-NLS-1$
                return null;
            }
            return MAPPER.readValue(response, List.class); //$NON-NLS-1$
        } catch (IOException e) {
            String message = "Can't get campaigns."; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public TDSDataModel createDataModel(final TDSDataModel dataModel) throws IOException {
        // Namespace and name are read before serialization because they are needed both for the
        // request path and for the error messages.
        final String namespace = dataModel.getNamespace();
        final String name = dataModel.getName();
        final String tdsModelJson;
        try {
            // Assigned exactly once inside the try, so the final local can still be captured by
            // the lambda below.
            tdsModelJson = MAPPER.writeValueAsString(dataModel);
        } catch (JsonProcessingException e) {
            String message = "Can't serialize data model=" + name; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
        try {
            TDSCaller<String> caller = () -> {
                return tdsConn.postWithResponseBody(TDSUtils.getCreateSchemaResource(getSchemaApiRoot(), namespace), tdsModelJson);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "Request: Create dataModel=" + name + ", payload=" + tdsModelJson + ", Response: " + response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            // Here a null reply is taken to mean the namespace was not found, not the model.
            if (response == null) {
                LOGGER.info("Namespace=" + namespace + " was not found."); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
            return MAPPER.readValue(response, TDSDataModel.class);
        } catch (IOException e) {
            String message = "Can't create dataModel=" + name + ", payload=" + tdsModelJson; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public void updateDataModel(final TDSDataModel dataModel) throws IOException {
        final String namespace = dataModel.getNamespace();
        final String name = dataModel.getName();
        final String tdsModelJson;
        try {
            tdsModelJson = MAPPER.writeValueAsString(dataModel);
        } catch (JsonProcessingException e) {
            String message = "Can't serialize data model=" + name; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
        try {
            TDSCaller<String> caller = () -> {
                // The reply is only logged, never parsed or checked for null, so a missing
                // namespace or model is not reported to the caller.
                return tdsConn.putWithResponseBody(TDSUtils.getUpdateSchemaResource(getSchemaApiRoot(), namespace, name), tdsModelJson);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "Request: Update dataModel=" + name + ", payload=" + tdsModelJson + ", Response: " + response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        } catch (IOException e) {
            String message = "Can't update dataModel=" + name + ", payload=" + tdsModelJson; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public TDSMergingCampaignWithParticipants getMergingCampaign(final String name) throws IOException {
        try {
            TDSCaller<String> caller = () -> {
                // Fetches the campaign together with its participants and maps it to a
                // TDSMergingCampaignWithParticipants.
                return tdsConn.getWithResponse(TDSUtils.getCampaignsWithParticipantsResource(getCoreApiRoot(), name));
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: campaign=" + name); //$NON-NLS-1$
            }
            if (response == null) {
                LOGGER.info("Campaign=" + name + " was not found."); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
            return MAPPER.readValue(response, TDSMergingCampaignWithParticipants.class);
        } catch (IOException e) {
            String message = "Can't get campaign=" + name; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public String getCampaign(final String name) throws IOException {
        try {
            TDSCaller<String> caller = () -> {
                return tdsConn.getWithResponse(TDSUtils.getCampaignsResource(getCoreApiRoot(), name));
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: campaign=" + name); //$NON-NLS-1$
            }
            if (response == null) {
                LOGGER.info("Campaign=" + name + " was not found."); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
            // Returns the raw JSON so that fetchCampaignDetail and fetchCampaignStateLabelNameMap
            // can parse it themselves.
            return response;
        } catch (IOException e) {
            String message = "Can't get campaign=" + name; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public CampaignDetail fetchCampaignDetail(String name) throws IOException {
        // getCampaign turns request failures into RuntimeException. An IOException from parsing
        // below, however, leaves this method unchanged, as the declared exception.
        String campaignJson = getCampaign(name);
        if (campaignJson == null) {
            return null;
        }
        Map<String, Object> campaignMap = MAPPER.readValue(campaignJson, Map.class);
        // The campaign JSON is read as nested untyped maps and lists, so each value is taken out
        // by key and cast to its expected type.
        List<Map<String, Object>> states = (List<Map<String, Object>>) campaignMap.get("states");
        Map<String, Object> recordStructure = (Map<String, Object>) campaignMap.get("recordStructure");
        List<Map<String, Object>> fields = (List<Map<String, Object>>) recordStructure.get("fields");

        CampaignDetail campaign = new CampaignDetail();
        campaign.setName((String) campaignMap.get("name"));
        campaign.setLabel((String) campaignMap.get("label"));
        campaign.setType((String) campaignMap.get("taskType"));
        // creationDate is read as a Long and formatted by TDSUtils before it is stored.
        campaign.setCreationDate(TDSUtils.formatDate((Long) campaignMap.get("creationDate")));
        for (Map<String, Object> state : states) {
            String stateLabel = getStateLabel(state);
            campaign.getStates().add(stateLabel);
        }
        for (Map<String, Object> field : fields) {
            String fieldName = (String) field.get("name");
            // The field type is the frontType entry of the nested type object.
            String type = (String) ((Map<String, Object>) field.get("type")).get("frontType");
            // Unboxing the value: a mandatory entry that is absent or not a boolean fails here.
            boolean mandatory = (boolean) field.get("mandatory");
            // Every field read from the record structure is added with the last flag set to true.
            campaign.getFields().add(new CampaignDetail.RecordField(fieldName, type, mandatory, true));
        }
        // Choices are read only when the campaign reports arbitration or grouping and the reply
        // has an arbitrationConfiguration object. Otherwise the choice list stays as
        // CampaignDetail created it.
        if (campaign.isArbitration() || campaign.isGrouping()) {
            Map<String, Object> arbitrationConfig = (Map<String, Object>) campaignMap.get("arbitrationConfiguration");
            if (arbitrationConfig != null) {
                List<Map<String, Object>> choices = (List<Map<String, Object>>) arbitrationConfig.get("choices");
                for (Map<String, Object> choice : choices) {
                    campaign.getChoices()
                            .add(new CampaignDetail.ArbitrationChoice((String) choice.get("name"), (String) choice.get("label")));
                }
            }
        }
        return campaign;
    }

    @Override
    public Map<String, String> fetchCampaignStateLabelNameMap(String campaignName) throws IOException {
        String campaignJson = getCampaign(campaignName);
        if (campaignJson == null) {
            return null;
        }
        // As in fetchCampaignDetail, parsing errors propagate as IOException while request
        // failures arrive as RuntimeException.
        Map<String, Object> campaignMap = MAPPER.readValue(campaignJson, Map.class);
        List<Map<String, Object>> states = (List<Map<String, Object>>) campaignMap.get("states");
        Map<String, String> labelNameMap = new HashMap<>();
        for (Map<String, Object> state : states) {
            String stateName = (String) state.get("name");
            String stateLabel = getStateLabel(state);
            // The map is keyed by label. If two states share a label, the later state in the list
            // replaces the earlier one.
            labelNameMap.put(stateLabel, stateName);
        }
        return labelNameMap;
    }

    /**
     * The state name is the fallback label. For example, {name: "a", label: "  "} and {name: "a"}
     * both yield "a", while {name: "a", label: "A"} yields "A".
     */
    private String getStateLabel(Map<String, Object> state) {
        String stateName = (String) state.get("name");
        String stateLabel = stateName;
        if (state.get("label") != null) {
            stateLabel = (String) state.get("label");
        }
        if (StringUtils.isBlank(stateLabel)) {
            stateLabel = stateName;
        }
        return stateLabel;
    }

    @Override
    public List<String> getParticipants(final String campaignName, final String state) throws IOException {
        try {
            TDSCaller<String> caller = () -> {
                return tdsConn.getWithResponse(TDSUtils.getParticipantResource(getCoreApiRoot(), campaignName, state));
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request for participants: campaign=" + campaignName + "state=" + state);
            }
            if (response == null) {
                LOGGER.info("Campaign=" + campaignName + " was not found."); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
            // Only the userName of each entry is kept, and entries without one are skipped. An
            // empty JSON array therefore gives an empty list, not null.
            List<String> participants = new ArrayList<>();
            List<Map<String, Object>> participantList = MAPPER.readValue(response, List.class);
            for (Map<String, Object> participantMap : participantList) {
                Object participant = participantMap.get("userName");
                if (participant != null) {
                    participants.add((String) participant);
                }
            }
            return participants;
        } catch (IOException e) {
            String message = "Can't get participants campaign=" + campaignName + "state=" + state; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public void createCampaign(TDSMergingCampaignWithParticipants campaignWithParticipants) throws IOException {
        // The campaign label is read before serialization only for use in log and error messages.
        final String label = campaignWithParticipants.getCampaign().getLabel();
        final String tdsCampaignJson;
        try {
            tdsCampaignJson = MAPPER.writeValueAsString(campaignWithParticipants);
        } catch (JsonProcessingException e) {
            String message = "Can't serialize data model=" + label; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
        try {
            TDSCaller<String> caller = () -> {
                // Creation POSTs the whole campaign and participants object to the owned-campaigns
                // resource. The reply is used only for debug logging.
                return tdsConn.postWithResponseBody(TDSUtils.getOwnedCampaignsResource(getCoreApiRoot()), tdsCampaignJson);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "Request: campaign=" + label + ", payload=" + tdsCampaignJson + ", Response: " + response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        } catch (IOException e) {
            String message = "Can't create campaign=" + label + ", payload=" + tdsCampaignJson; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public void updateCampaign(TDSMergingCampaignWithParticipants campaignWithParticipants) throws IOException {
        final String label = campaignWithParticipants.getCampaign().getLabel();
        final String tdsCampaignJson;
        try {
            tdsCampaignJson = MAPPER.writeValueAsString(campaignWithParticipants);
        } catch (JsonProcessingException e) {
            String message = "Can't serialize data model=" + label; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
        try {
            TDSCaller<String> caller = () -> {
                // The update PUTs to the same owned-campaigns resource used for creation. It goes
                // through putWithResponseBodyWithRetry with 30000L, itself nested inside
                // callWithRetry.
                return tdsConn.putWithResponseBodyWithRetry(TDSUtils.getOwnedCampaignsResource(getCoreApiRoot()), tdsCampaignJson, 30000L);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "Request: campaign=" + label + ", payload=" + tdsCampaignJson + ", Response: " + response); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        } catch (IOException e) {
            String message = "Can't update campaign=" + label + ", payload=" + tdsCampaignJson; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public void checkConnection() throws IOException {
        try {
            TDSCaller<String> caller = () -> {
                // Requests the current-user resource and discards the reply. The check passes when
                // no exception is raised, and any IOException becomes a RuntimeException.
                return tdsConn.get(TDSUtils.getCurrentUserResource(getCoreApiRoot()));
            };
            tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Check connection failed."); //$NON-NLS-1$
            }
        } catch (IOException e) {
            String message = "Check connection failed."; //$NON-NLS-1$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public String getCurrentUser() {
        // Returns the user the connection holds, not the user field of this instance.
        return tdsConn.getUser();
    }

    @Override
    public HttpResponse login() throws IOException {
        // Checks the connection's credentials, which initAuthentication sets, and fails with
        // IOException before any request when either is null.
        if ((tdsConn.getUser() == null) || (tdsConn.getPassword() == null)) {
            throw new IOException("TDS user and password are not correctly set.");
        }

        return tdsConn.login();
    }

    @Override
    public HttpResponse logout() {
        try {
            return tdsConn.logout();
        } catch(IOException e) {
            // A logout failure is logged and reported as a null response instead of an exception.
            LOGGER.error("Logout TDS got exception.", e);
            return null;
        }
    }

    /**
     * Read from the statics on every call, so each request uses the prefixes current at that
     * moment.
     */
    private String getCoreApiRoot() {
        return TDS_CORE_URL + TDS_API_VERSION;
    }

    private String getSchemaApiRoot() {
        return TDS_SCHEMA_URL + TDS_API_VERSION;
    }

    @Override
    public List<Map<String, Object>> editExternalID(final String campaignName, final String taskState, final TDSTask tdsTask,
            final String externalID) {
        final String payload;
        try {
            // The edit payload is built from the task and the new external ID and serialized
            // before any request, so its failure is reported separately from request failures.
            payload = MAPPER.writeValueAsString(TDSUtils.buildEditExternalIDPayload(tdsTask, externalID));
        } catch (JsonProcessingException e) {
            String message = "Can't serialize payload for tdsTask=" + tdsTask + ", externalID=" + externalID; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
        try {
            TDSCaller<String> caller = () -> {
                return tdsConn.postWithResponseBody(TDSUtils.getEditExternalIDResource(getCoreApiRoot(), campaignName, taskState),
                                                    payload);
            };
            String response = tdsConn.callWithRetry(caller);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Request: campaignName=" + campaignName + ", taskState=" + taskState //$NON-NLS-1$ //$NON-NLS-2$
                        + ", payload=" + payload + ", Response: " + response); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (response == null) {
                // A null reply is logged at error level and gives null, the same handling the task
                // methods use.
                LOGGER.error("Campaign=" + campaignName + " was not found."); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
            return MAPPER.readValue(response, List.class); //$NON-NLS-1$
        } catch (IOException e) {
            String message = "Can't edit external id with campaignName=" + campaignName //$NON-NLS-1$
                    + ", taskState=" + taskState + ", payload=" + payload; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.error(message, e);
            throw new RuntimeException(message, e);
        }
    }
}
