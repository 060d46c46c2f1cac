package com.torvibex.tool.network;

import com.torvibex.tool.dataobject.I_DataObjectInitializer;

/**
 * The reply to a LoadServiceRequest (the service is loaded).
 */
public final class LoadServiceReply extends EmptyDataObject {

    /** Create a load reply. */
    public LoadServiceReply() {
    }

    /** Create the object from an initializer. */
    public LoadServiceReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }
}
