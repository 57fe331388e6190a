/*
 * Names three error conditions: schema not found, campaign not found and campaign disabled.
 */
package org.talend.datastewardship.client;

public enum TDSErrorCodes {
    
    SCHEMA_ALL_SCHEMA_NOT_FOUND,
    
    TDS_ALL_CAMPAIGN_NOT_FOUND,

    TDS_ALL_CAMPAIGN_DISABLED,
}
