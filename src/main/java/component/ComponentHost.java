/*
 * Keeps a name and the application in final fields with no accessors, so neither can be replaced
 * after construction.
 */
package component;

import android.app.Application;

/** A named part of the application, tied to it for its life. */
public class ComponentHost {
    private final String name;
    private final Application application;

    public ComponentHost(String name, Application application) {
        this.name = name;
        this.application = application;
    }
}
