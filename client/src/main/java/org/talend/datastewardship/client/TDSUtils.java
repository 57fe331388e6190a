package org.talend.datastewardship.client;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the resource paths of the REST API and the payloads sent to it. Each resource method
 * returns the root it was given followed by the rest of the path; TDSConnection puts the root URL
 * in front.
 */
public class TDSUtils {

    private static final String CAMPAIGNS = "/campaigns"; //$NON-NLS-1$

    private static final String OWNED = "/owned"; //$NON-NLS-1$

    private static final String TASKS = "/tasks"; //$NON-NLS-1$

    private static final String SCHEMAS = "/schemas"; //$NON-NLS-1$

    private TDSUtils() {
        throw new IllegalAccessError("Utility class"); //$NON-NLS-1$
    }

    public static String getCurrentUserResource(String coreApiRoot) {
        return coreApiRoot + "/users/current"; //$NON-NLS-1$
    }

    public static String getCampaignsResource(String coreApiRoot) {
        return coreApiRoot + CAMPAIGNS;
    }

    public static String getOwnedCampaignsResource(String coreApiRoot) {
        return coreApiRoot + CAMPAIGNS + OWNED;
    }

    public static String getCampaignsResource(String coreApiRoot, String campaignName) {
        return getCampaignsResource(coreApiRoot) + "/" + campaignName; //$NON-NLS-1$
    }

    public static String getCampaignsWithParticipantsResource(String coreApiRoot, String campaignName) {
        return getOwnedCampaignsResource(coreApiRoot) + "/" + campaignName; //$NON-NLS-1$
    }

    public static String getParticipantResource(String coreApiRoot, String campaignName, String state) {
        return getCampaignsResource(coreApiRoot, campaignName) + "/participants/" + state; //$NON-NLS-1$
    }

    public static String getOwnedTaskResource(String coreApiRoot, String campaignName) {
        return getCampaignsWithParticipantsResource(coreApiRoot, campaignName) + TASKS;
    }

    public static String getOwnedTasksQueryResource(String coreApiRoot, String campaignName, String state) {
        return getOwnedTaskResource(coreApiRoot, campaignName) + "/" + state; //$NON-NLS-1$
    }

    public static String getDeleteTasksResource(String coreApiRoot, String campaignName, String state,
            List<String> externalIds) {
        List<NameValuePair> parameters = new ArrayList<>();
        for (String externalId : externalIds) {
            parameters.add(new BasicNameValuePair("externalId", externalId)); //$NON-NLS-1$
        }
        return getOwnedTasksQueryResource(coreApiRoot, campaignName, state) + "?" //$NON-NLS-1$
                + URLEncodedUtils.format(parameters, Consts.UTF_8);
    }

    public static String getConsumeTasksResource(String coreApiRoot, String campaignName) {
        return getOwnedTaskResource(coreApiRoot, campaignName) + "/consume"; //$NON-NLS-1$
    }

    public static String getEditExternalIDResource(String coreApiRoot, String campaignName, String state) {
        return getOwnedTasksQueryResource(coreApiRoot, campaignName, state) + "/externalId"; //$NON-NLS-1$
    }

    public static String getSchemaResource(String schemaApiRoot, String namespace, String name) {
        return getCreateSchemaResource(schemaApiRoot, namespace) + "/" + name; //$NON-NLS-1$
    }

    public static String getCreateSchemaResource(String schemaApiRoot, String namespace) {
        return schemaApiRoot + SCHEMAS + "/" + namespace; //$NON-NLS-1$
    }

    public static String getUpdateSchemaResource(String schemaApiRoot, String namespace, String name) {
        return getSchemaResource(schemaApiRoot, namespace, name);
    }

    /**
     * The consume payload is the list of the tasks' ids.
     */
    public static List<String> buildConsumeTasksPayload(List<TDSTask> tasks) {
        List<String> ids = new ArrayList<>();
        for (TDSTask task : tasks) {
            ids.add(task.getId());
        }
        return ids;
    }

    /**
     * Gives [{"id": task id, "externalId": new external id}].
     */
    public static List<Map<String, Object>> buildEditExternalIDPayload(TDSTask task, String externalId) {
        Map<String, Object> change = new HashMap<>();
        change.put("id", task.getId()); //$NON-NLS-1$
        change.put("externalId", externalId); //$NON-NLS-1$
        List<Map<String, Object>> payload = new ArrayList<>();
        payload.add(change);
        return payload;
    }

    /**
     * Formats milliseconds since the epoch with TDSConstants.DATE_PATTERN.
     */
    public static String formatDate(Long date) {
        return new SimpleDateFormat(TDSConstants.DATE_PATTERN).format(new Date(date));
    }

    /**
     * Tells whether an error code says that a campaign or a data model does not exist.
     */
    public static boolean isNotFoundInTdsOrSchema(String code) {
        return TDSErrorCodes.TDS_ALL_CAMPAIGN_NOT_FOUND.name().equals(code)
                || TDSErrorCodes.SCHEMA_ALL_SCHEMA_NOT_FOUND.name().equals(code);
    }
}
