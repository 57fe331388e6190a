/*
 * Three access levels for a field or view, from hidden through read-only to read-write.
 */
package org.talend.datastewardship.client;

public enum TDSAccessRights {
    HIDDEN,
    READ_ONLY,
    READ_WRITE,
}
