package com.torvibex.toolx.image.ext.pgf;

import com.torvibex.tool.Classes;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;

/**
 * Implementation of an installable extension to provide support for PGF.
 */
public final class PGFExtension implements Extension {
   /**
    * Create a new PGF extension.
    */
   public PGFExtension() {
      super();
   }
   /**
    * Get the description of the extension.
    * @return The description.
    */
   public final String getDescription() {
      return "PGF extension to the tool image API";
   }
   /**
    * Register the PGF extension.
    */
   public final void register() throws Exception {
      // Without JNA the native codec cannot be bound, so registration does nothing.
      if (!Classes.hasJNA()) {
         return;
      }
      ImageReadManager.addFactory(PGFReader.class.getName());
   }
   /**
    * Unregister the PGF extension.
    */
   public final void unregister() throws Exception {
      // This mirrors register, so it only removes a factory that register could have added.
      if (!Classes.hasJNA()) {
         return;
      }
      ImageReadManager.removeFactory(PGFReader.class.getName());
   }
}
