// Stand-in for the platform's SDK: the checked exception every plug-in operation throws.
package com.bralelor.sdk;

public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
