package com.torvibex.toolx.image.ext.ecw;

import com.torvibex.tool.Classes;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;

/**
 * This extension registers the ECW reader with the image read manager
 * (only when JNA is available).
 */

public final class ECWExtension
implements Extension {



    public final String getDescription()
    { return "ECW extension to the tool image API"; }



    public final void register() throws Exception {
        // Without JNA the ECW reader cannot reach its native library, so nothing is registered;
        // unregister checks the same way to mirror this.
        if (!Classes.hasJNA()) { return; }
        // ADDS A NEW READER
        ImageReadManager.addFactory(ECWReader.class.getName());
    }



    public final void unregister() throws Exception {
        if (!Classes.hasJNA()) { return; }
        // REMOVES THIS NEW READER
        ImageReadManager.removeFactory(ECWReader.class.getName());
    }

}
