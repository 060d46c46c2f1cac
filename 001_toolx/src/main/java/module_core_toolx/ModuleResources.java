package module_core_toolx;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * The resources of module core.toolx (folder {@code /resources_core_toolx}), for core.tool.
 */
public final class ModuleResources implements ResourceLoader {
    /** {@inheritDoc} */
    public String getResourceFolder() {
        return "/resources_core_toolx";
    }

    /** {@inheritDoc} */
    public InputStream getResourceAsStream(String path) {
        return ModuleResources.class.getResourceAsStream(path);
    }
}
