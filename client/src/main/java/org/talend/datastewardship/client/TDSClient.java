package org.talend.datastewardship.client;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public interface TDSClient {
    
    
    /**
     * Returns a TDSClient so setup can be chained with the first call.
     */
    public TDSClient initAuthentication(String login, String password);
    
    /**
     * This overload takes no login or password, so any credentials come from elsewhere.
     */
    public TDSClient initAuthentication();

    /**
     * Repeats a call that timed out up to this many times. 0, the default, repeats none.
     */
    public void setRetryOnTimeout(int retryOnTimeout);
    
    
    public List<Map<String, Object>> createOrUpdateTasks(String schemaLabelName, String tasks);
    
    /**
     * Two overloads: this one takes explicit tasks, and the next one picks tasks by campaign and
     * state.
     */
    public List<Map<String, Object>> consumeTasks(String schemaName, List<TDSTask> tasks);
    
    public List<Map<String, Object>> consumeTasks(String campaignNameOrDescription, String state);
    
    public List<Map<String, Object>> deleteTasks(String schemaName, String label, List<String> ids);
    
    public List<Map<String, Object>> deleteTasks(String campaignNameOrDescription, String search, Map<String, Object> filters);
    
    public List<Map<String, Object>> deleteTasks(String campaignNameOrDescription, Map<String, Object> filters);
    
    public List<TDSTask> getTasksToConsume(String campaignNameOrDescription, String state);

    public List<Map<String, Object>> getTasks(String campaignNameOrDescription, String state, Map<String, Object> filters);
    
    public List<Map<String, Object>> getTasks(String campaignNameOrDescription, Map<String, Object> filters);
    
    
    public TDSDataModel getDataModel(String schemaName, String schemaLabel) throws IOException;
    
    public TDSDataModel createDataModel(TDSDataModel dataModel) throws IOException;
    
    public void updateDataModel(TDSDataModel dataModel) throws IOException;
    
    
    public List<Map<String, Object>> getCampaigns(boolean onlyMergingCampaigns) throws IOException;
    
    /**
     * Returns the campaign as a plain String instead of a parsed object.
     */
    public String getCampaign(String campaignName) throws IOException;
    
    public TDSMergingCampaignWithParticipants getMergingCampaign(String campaignName) throws IOException;
    
    public void createCampaign(TDSMergingCampaignWithParticipants mergingCampaign) throws IOException;
    
    public void updateCampaign(TDSMergingCampaignWithParticipants mergingCampaign) throws IOException;
    
    
    public String getCurrentUser();

    public List<String> getParticipants(String role, String search) throws IOException;
    
    
    /**
     * Returns the raw HttpResponse, so the caller must read the status itself.
     */
    public HttpResponse login() throws IOException;
    
    /**
     * Unlike login, this method declares no checked exception.
     */
    public HttpResponse logout();
    
    
   /**
    * Returns nothing. A failed connection shows up only as a thrown IOException.
    */
   public void checkConnection() throws IOException;
   
   public CampaignDetail fetchCampaignDetail(String campaignLabel) throws IOException;
   
   public Map<String, String> fetchCampaignStateLabelNameMap(String campaignName) throws IOException;
   
   /**
    * Takes a single TDSTask but returns a list of maps, like the other task calls.
    */
   public List<Map<String, Object>> editExternalID(String schemaName, String schemaLabel, TDSTask tasks, String externalID);
}
