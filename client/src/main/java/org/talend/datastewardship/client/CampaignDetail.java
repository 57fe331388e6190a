/*
 * Holds what is read of one campaign as four settable text fields plus three lists that start
 * empty. The lists are final and have getters but no setters, so whoever fills a CampaignDetail
 * adds to the lists the getters return, and every reader sees those same lists. isArbitration and
 * isGrouping compare the type with task-type constants from TDSConstants, so a null type makes
 * both false. RecordField and ArbitrationChoice are immutable values set once through their
 * constructors.
 */
package org.talend.datastewardship.client;

import java.util.ArrayList;
import java.util.List;

/**
 * What fetchCampaignDetail reads of a campaign: its name, label, task type, creation date, the
 * labels of its states, its record fields and, for arbitration or grouping campaigns, its choices.
 */
public class CampaignDetail {

    private String name;

    private String label;

    /**
     * Read only by isArbitration and isGrouping here, which compare it with the TDSConstants task
     * types.
     */
    private String type;

    /**
     * Kept as text, not as a date, so it stays in whatever format it was set.
     */
    private String creationDate;

    /**
     * Final and never replaced, so a caller fills it through getStates, and each call returns this
     * same list.
     */
    private final List<String> states = new ArrayList<>();

    private final List<RecordField> fields = new ArrayList<>();

    private final List<ArbitrationChoice> choices = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public List<String> getStates() {
        return states;
    }

    /**
     * Returns the field itself, not a copy, so adding to the result changes this object.
     */
    public List<RecordField> getFields() {
        return fields;
    }

    public List<ArbitrationChoice> getChoices() {
        return choices;
    }

    /**
     * Calling equals on the constant makes a null type answer false instead of throwing a
     * NullPointerException.
     */
    public boolean isArbitration() {
        return TDSConstants.TASK_TYPE_ARBITRATION.equals(type);
    }

    public boolean isGrouping() {
        return TDSConstants.TASK_TYPE_GROUPING.equals(type);
    }

    /**
     * A field of the campaign's record structure, with its front type.
     */
    public static class RecordField {

        private final String name;

        private final String type;

        private final boolean mandatory;

        private final boolean fromRecord;

        /**
         * All four values are fixed here, and with no setters a field cannot change after
         * construction.
         */
        public RecordField(String name, String type, boolean mandatory, boolean fromRecord) {
            this.name = name;
            this.type = type;
            this.mandatory = mandatory;
            this.fromRecord = fromRecord;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isMandatory() {
            return mandatory;
        }

        public boolean isFromRecord() {
            return fromRecord;
        }
    }

    /**
     * A choice that a steward can make on an arbitration or grouping task.
     */
    public static class ArbitrationChoice {

        private final String name;

        private final String label;

        /**
         * Both values are set only here and have no setters.
         */
        public ArbitrationChoice(String name, String label) {
            this.name = name;
            this.label = label;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }
    }
}
