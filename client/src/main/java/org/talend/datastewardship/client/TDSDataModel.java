package org.talend.datastewardship.client;

/**
 * A data model (schema) of the schema service, identified by its namespace and name. The rest of
 * its JSON is kept as properties.
 */
public class TDSDataModel extends TDSJsonBean {

    private String namespace;

    private String name;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
