/*
 * Declares what a client does against the data stewardship service: authentication setup, task
 * writes, consumption, deletion and queries within a campaign, data model and campaign reads and
 * writes, user and participant lookups, and session login and logout. Task methods take a campaign
 * name plus a state, filters, external IDs or JSON, and return rows as lists of maps. Model and
 * campaign methods exchange typed objects and declare IOException, which the task methods do not.
 */
package org.talend.datastewardship.client;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public interface TDSClient {
    
    
    /**
     * Returns a TDSClient, so setup can chain straight into later calls.
     */
    public TDSClient initAuthentication(String login, String password);
    
    /**
     * Overload that takes no credentials; it also returns a TDSClient for chaining.
     */
    public TDSClient initAuthentication();

    /**
     * Repeats a call that timed out up to this many times. 0, the default, repeats none.
     */
    public void setRetryOnTimeout(int retryOnTimeout);
    
    
    /**
     * Takes the tasks already serialized as a JSON string rather than as typed objects.
     */
    public List<Map<String, Object>> createOrUpdateTasks(String campaignName, String tasksJson);
    
    /**
     * Two overloads: this one takes a list of tasks, and the next one the same tasks already
     * written as JSON.
     */
    public List<Map<String, Object>> consumeTasks(String campaignName, List<TDSTask> taskList);
    
    public List<Map<String, Object>> consumeTasks(String campaignName, String tasksJson);
    
    /**
     * Three deleteTasks overloads select tasks by state plus external IDs, by state plus filters,
     * or by filters alone.
     */
    public List<Map<String, Object>> deleteTasks(String campaignName, String taskState, List<String> externalIdList);
    
    public List<Map<String, Object>> deleteTasks(String campaignName, String taskState, Map<String, Object> filters);
    
    public List<Map<String, Object>> deleteTasks(String campaignName, Map<String, Object> filters);
    
    /**
     * Unlike the map-returning task queries, this returns typed TDSTask objects, the same type
     * that consumeTasks accepts.
     */
    public List<TDSTask> getTasksToConsume(String campaignName, String resolvedTasksResource);

    /**
     * The same query without the state argument is the next overload.
     */
    public List<Map<String, Object>> getTasks(String campaignName, String state, Map<String, Object> filters);
    
    public List<Map<String, Object>> getTasks(String campaignName, Map<String, Object> filters);
    
    
    public TDSDataModel getDataModel(String namespace, String name) throws IOException;
    
    public TDSDataModel createDataModel(TDSDataModel dataModel) throws IOException;
    
    public void updateDataModel(TDSDataModel dataModel) throws IOException;
    
    
    public List<Map<String, Object>> getCampaigns(boolean owned) throws IOException;
    
    public String getCampaign(String campaignName) throws IOException;
    
    public TDSMergingCampaignWithParticipants getMergingCampaign(String campaignName) throws IOException;
    
    public void createCampaign(TDSMergingCampaignWithParticipants mergingCampaign) throws IOException;
    
    public void updateCampaign(TDSMergingCampaignWithParticipants mergingCampaign) throws IOException;
    
    
    public String getCurrentUser();

    public List<String> getParticipants(String campaignName, String state) throws IOException;
    
    
    /**
     * login and logout both return the raw HTTP response, but only login declares IOException.
     */
    public HttpResponse login() throws IOException;
    
    public HttpResponse logout();
    
    
   public void checkConnection() throws IOException;
   
   public CampaignDetail fetchCampaignDetail(String campaignName) throws IOException;
   
   public Map<String, String> fetchCampaignStateLabelNameMap(String campaignName) throws IOException;
   
   /**
    * Takes the task's current state together with the task itself and the external ID to set.
    */
   public List<Map<String, Object>> editExternalID(String campaignName, String taskState, TDSTask tdsTask, String externalID);
}
