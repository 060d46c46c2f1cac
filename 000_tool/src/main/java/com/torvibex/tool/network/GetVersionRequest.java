package com.torvibex.tool.network;

import com.torvibex.tool.dataobject.I_DataObjectInitializer;

/**
 * A request for the software version of a server (answered with a GetVersionReply).
 */
public final class GetVersionRequest extends EmptyDataObject {

    /** Create the object from an initializer. */
    public GetVersionRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }
}
