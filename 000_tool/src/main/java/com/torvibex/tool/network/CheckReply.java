package com.torvibex.tool.network;

import com.torvibex.tool.dataobject.I_DataObjectInitializer;

/**
 * The reply to a CheckRequest.
 */
public final class CheckReply extends EmptyDataObject {

    /** Create a check reply. */
    public CheckReply() {
    }

    /** Create the object from an initializer. */
    public CheckReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }
}
