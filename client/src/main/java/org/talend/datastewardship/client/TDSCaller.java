/*
 * A single deferred operation that yields a T and may fail with an IOException.
 */
package org.talend.datastewardship.client;

import java.io.IOException;

public interface TDSCaller<T> {

    T call() throws IOException;
}
