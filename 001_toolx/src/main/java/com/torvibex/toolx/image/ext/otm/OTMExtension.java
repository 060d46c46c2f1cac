package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;

/**
 *   The OTM extension to the tool image API.
 */
public final class OTMExtension implements Extension
{
   /**
    *   Get the description of the extension.
    */
   public final String getDescription()
   {
      return "OTM extension to the tool image API";
   }

   /**
    *   Register the tool OTM extension.
    */
   public final void register()
      throws Exception
   {
      // Registers the reader by class name. unregister() must remove the same name.
      ImageReadManager.addFactory(OTMReader.class.getName());
   }

   /**
    *   Unregister the tool OTM extension.
    */
   public final void unregister()
      throws Exception
   {
      ImageReadManager.removeFactory(OTMReader.class.getName());
   }
}
