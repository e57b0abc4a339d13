/*
 * Registers the object handlers at startup. A built-in handler for the "application/activity" type
 * goes first, then one handler for each configuration element of the activityHandlers extension
 * point. Each extension handler is created through a proxy that reads the element's type and label
 * and instantiates its class. What gets added to ObjectHandlerDelegate is the created class
 * itself, carrying the type and title copied from the element. A failure for one element is logged
 * and the loop moves on to the next.
 */
package com.ibm.openactivities.client.common;

import com.ibm.openactivities.client.common.handler.ActivityHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.WorkbenchException;

/**
 * Processes the registered activity handler extensions
 */

public class ProcessRegisteredHandlers {

    public static final String EXTENSION_POINT = "com.ibm.openactivities.client.common.activityHandlers";
    public static final String TYPE_ATTRIBUTE  = "type";
    public static final String LABEL_ATTRIBUTE = "label";
    public static final String PRIVATELABEL_ATTRIBUTE = "privatelabel";
    public static final String ID_ATTRIBUTE = "id";
    private static final String CLASS_ATTRIBUTE = "class";

    /**
     * Set once the extensions have been processed, so they are only processed once.
     */
    private static boolean processed = false;

    public static void process() throws WorkbenchException {
        if(processed) {
            return;
        }
        // Set before the extension point check, so a missing point throws on the first call only
        // and later calls return silently.
        processed = true;

        IExtensionRegistry registry = Platform.getExtensionRegistry();

        IExtensionPoint point = registry.getExtensionPoint(EXTENSION_POINT);
        if (point == null) {
            throw new WorkbenchException("noextensionpoint:" + EXTENSION_POINT);
        }

        IConfigurationElement[] configs = point.getConfigurationElements();
        ActivityHandlerProxy proxy = null;

        //add a default handler
        ObjectHandlerBase handler = new ActivityHandler();
        // Registered before any extension, with its title taken from the resource strings.
        handler.setType("application/activity");
        handler.setTitle(ActivityshelfPlugin.getResourceString("str.ae.client.handler.activity.title"));
        ObjectHandlerDelegate.addObjectHandler(handler);

        //Add extended handlers
        for (int i = 0; i < configs.length; i++) {
            // Each element gets its own proxy, which reads the type and label attributes at
            // construction.
            proxy = new ActivityHandlerProxy(configs[i]);
            try {
                // getDelegate throws when the class cannot be created or is not an
                // ObjectHandlerBase; the catch below then skips only this element.
                handler = proxy.getDelegate();
                handler.setType(proxy.getType());
                handler.setTitle(proxy.getTittle());
                ObjectHandlerDelegate.addObjectHandler(handler);

            } catch (Exception err) {
                final Logger logger = ActivityshelfPlugin.getLogger();
                if(logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "err.generic", err);
                }
            }
        }

    }

    /**
     * A proxy class for the ActivityHandler class
     */
    private static class ActivityHandlerProxy extends ObjectHandlerBase {
        private ObjectHandlerBase delegate = null;

        private IConfigurationElement element;

        /**
         * Set before creation is attempted, so the class is created at most once; a failed first
         * try leaves the delegate null from then on.
         */
        private boolean invoked = false;

        private String activityType;
        private String activityName;

        public ActivityHandlerProxy(IConfigurationElement configurationElement) {
            this.element = configurationElement;
            this.activityType = configurationElement.getAttribute(TYPE_ATTRIBUTE);
            this.activityName = configurationElement.getAttribute(LABEL_ATTRIBUTE);
        }

        public final String getType() {
            return activityType;
        }

        public final String getTittle() {
            return activityName;
        }
        /**
         * Creates the extension's handler class on the first call and caches it.
         *
         * @return the cached delegate on later calls, null if the first attempt failed
         */
        private final ObjectHandlerBase getDelegate() throws Exception {
            if(invoked) {
                return this.delegate;
            }
            invoked = true;

            try {
                Object o = element.createExecutableExtension(CLASS_ATTRIBUTE);
                // Any other type is reported as a ClassCastException naming the created class.
                if(o instanceof ObjectHandlerBase) {
                    this.delegate = (ObjectHandlerBase) o;
                }
                else {
                    String errorString = "callback class '" + o.getClass().getName() + "' is not an IActivityHandler";
                    throw new ClassCastException(errorString);
                }
            } catch (CoreException err) {
                final Logger logger = ActivityshelfPlugin.getLogger();
                if(logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "error.instantiateHandler", err);
                }
                // The failure is rethrown after logging so the caller can skip this extension.
                throw err;
            } catch (Error err) {
                final Logger logger = ActivityshelfPlugin.getLogger();
                if(logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "err.generic", err);
                }
                throw err;
            }
            return this.delegate;
        }

        public Image getIcon() {
            try {
                // Forces creation of the delegate; if it ends up null, dereferencing it throws,
                // the exception is caught below and null is returned.
                getDelegate();
                return delegate.getIcon();
            } catch (Exception err) {
                final Logger logger = ActivityshelfPlugin.getLogger();
                if(logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "err.generic", err);
                }
                return null;
            }
        }
    }
}
