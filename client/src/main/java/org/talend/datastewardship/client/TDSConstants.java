/*
 * Shared string and numeric constants for the client: HTTP header names and the JSON media type,
 * task type names, the workflow name, task states and the resolve transition, the steward role
 * name, data model constraint keys, a day length in milliseconds and a date pattern. The private
 * constructor throws, so the class only serves its static fields.
 */
package org.talend.datastewardship.client;

public class TDSConstants {

    /** Namespace of the main schema */
    public final static String SCHEMAS_NAMESPACE = "org.talend.schema";
    
    
    
    /**
     * Header names and a media type value used when building HTTP requests.
     */
    public final static String AUTHORIZATION = "Authorization";
    
    public final static String ACCEPT = "Accept";

    public final static String APPLICATION_JSON = "application/json";
    
    
    
    public final static String TASK_TYPE_MERGING = "MERGING";
    
    public final static String TASK_TYPE_ARBITRATION = "ARBITRATION";
    
    public final static String TASK_TYPE_GROUPING = "GROUPING";

    public final static String TASK_TYPE_RESOLUTION = "RESOLUTION";
    
    
    
    public final static String WORKFLOW_NAME = "simple";
    
    /**
     * TASK_STATE_RESOLVED and TASK_TRANSITION_RESOLVE hold the same text, so a comparison cannot
     * tell a state from a transition by value.
     */
    public final static String TASK_STATE_NEW = "New";

    public final static String TASK_STATE_RESOLVED = "Resolved";
    
    public final static String TASK_TRANSITION_RESOLVE = "Resolved";
    

    
    public final static String STEWARD_ROLE = "Steward";
    
    
    
    /**
     * Constraint keys come in min/max pairs per type, with pattern only for text and scale only
     * for decimals.
     */
    public final static String CONSTRAINT_MIN_LENGTH_TEXT = "minLengthText";

    public final static String CONSTRAINT_MAX_LENGTH_TEXT = "maxLengthText";

    public final static String CONSTRAINT_PATTERN_TEXT = "patternText";

    public final static String CONSTRAINT_MIN_INTEGER = "minInteger";

    public final static String CONSTRAINT_MAX_INTEGER = "maxInteger";

    public final static String CONSTRAINT_MIN_DECIMAL = "minDecimal";

    public final static String CONSTRAINT_MAX_DECIMAL = "maxDecimal";

    public final static String CONSTRAINT_SCALE_DECIMAL = "scaleDecimal";

    public final static String CONSTRAINT_MIN_DATE = "minDate";

    public final static String CONSTRAINT_MAX_DATE = "maxDate";

    public final static String CONSTRAINT_MIN_TIME = "minTime";

    public final static String CONSTRAINT_MAX_TIME = "maxTime";

    public final static String CONSTRAINT_MIN_TIMESTAMP = "minTimestamp";

    public final static String CONSTRAINT_MAX_TIMESTAMP = "maxTimestamp";

    
    
    /**
     * Evaluated in int arithmetic as 1000 * 60 * 60 * 24 = 86,400,000, which fits below the int
     * limit before widening to long.
     */
    public final static long MS_PER_DAY = 1000 * 60 * 60 * 24;
    
    
    
    /** Default date format **/
	public static final String DATE_PATTERN = "yyyy-MM-dd";
	
    
    
    /**
     * Utility class
     */
    private TDSConstants() {
        // Throwing here makes even a reflective call to the constructor fail.
        throw new IllegalAccessError("Utility class");
    }
}
