package org.talend.datastewardship.client;

/**
 * A task of a campaign: {"id", "externalId", "state", "record": {...}, ...}. Only the id is typed,
 * the other members are kept as properties.
 */
public class TDSTask extends TDSJsonBean {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "TDSTask[id=" + id + ", " + getProperties() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
