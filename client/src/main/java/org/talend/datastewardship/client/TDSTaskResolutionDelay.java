/*
 * Holds a task resolution delay as an int amount paired with a unit of hours or days, read and
 * written through plain accessors.
 */
package org.talend.datastewardship.client;

public class TDSTaskResolutionDelay {
    
    /**
     * Stored as given, with no range check, so zero or negative amounts are kept.
     */
    private int value;
    private TasksResolutionDelayUnit unit;
    
    public int getValue() {
        return value;
    }
    public void setValue(int value) {
        this.value = value;
    }
    public TasksResolutionDelayUnit getUnit() {
        return unit;
    }
    public void setUnit(TasksResolutionDelayUnit unit) {
        this.unit = unit;
    }
}
