package com.torvibex.toolx.image.ext.mrsid;

import com.torvibex.tool.Classes;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;

/**
 * Main extension class for the library. The extension needs to 'register' the factories which generate image readers.
 */
public final class MrSIDExtension implements Extension {
  @Override
  public final String getDescription(){
    return "MrSID extension to the tool image API";
  }

  /**
   * Without JNA the native library cannot be bound, so no factory is added. unregister mirrors
   * this so it never removes a factory that was not added.
   */
  @Override
  public final void register() throws Exception {
    if (!Classes.hasJNA()) {
      return;
    }
    ImageReadManager.addFactory(MrSIDReader.class.getName());
  }

  @Override
  public final void unregister() throws Exception {
    if (!Classes.hasJNA()) {
      return;
    }
    ImageReadManager.removeFactory(MrSIDReader.class.getName());
  }
}
