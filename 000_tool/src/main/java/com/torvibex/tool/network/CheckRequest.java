package com.torvibex.tool.network;

import com.torvibex.tool.dataobject.I_DataObjectInitializer;

/**
 * A request that checks that a server answers (answered with a CheckReply).
 */
public final class CheckRequest extends EmptyDataObject {

    /** Create a check request. */
    public CheckRequest() {
    }

    /** Create the object from an initializer. */
    public CheckRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }
}
