/**
 * Declares the module, requiring the desktop, tool and Flex messaging modules and exporting the
 * three service model packages.
 */
module inhouse.onlineservices {

    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires flex.messaging;

    exports com.torvibex.service.translation.model;
    exports com.torvibex.service.language.model;
    exports com.torvibex.service.login.model;

}
