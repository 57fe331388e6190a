/*
 * The two units, hours and days, in which a TDSTaskResolutionDelay amount is counted.
 */
package org.talend.datastewardship.client;

public enum TasksResolutionDelayUnit {
    HOURS,
    DAYS,
}
