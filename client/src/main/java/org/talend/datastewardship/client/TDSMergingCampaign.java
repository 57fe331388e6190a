package org.talend.datastewardship.client;

/**
 * A campaign as the server sends it. Only the label is typed, the rest of its JSON (name, taskType,
 * states, recordStructure, ...) is kept as properties.
 */
public class TDSMergingCampaign extends TDSJsonBean {

    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
