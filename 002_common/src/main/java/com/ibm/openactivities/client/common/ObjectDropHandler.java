/*
 * Wraps one configuration element of an object-drop extension. The constructor creates the
 * element's handler class and loads the source and target classes the element names. handleDrop
 * forwards a drop to that handler only when isTarget accepts the dropped object and target node.
 * Class names are resolved through the handler class's loader, so they must be visible to the
 * extension's bundle.
 */
package com.ibm.openactivities.client.common;

import com.ibm.openactivities.client.common.dnd.IObjectDropHandler;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.data.NodeSummary;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Delegate handler class for an object drop extension.
 */
public class ObjectDropHandler implements IObjectDropHandler{

    private IConfigurationElement element;
    
    public static final String CLASS_ATTRIBUTE = "class";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String ID_ATTRIBUTE = "id";
    public static final String SOURCECLASS_ATTRIBUTE = "sourceclass";
    public static final String TARGETCLASS_ATTRIBUTE = "targetclass";
    
    protected IObjectDropHandler handlerClass;
    private String handlerName;
    private String handlerId;
    private Class handlerSource;
    private Class handlerTarget;
    
    public ObjectDropHandler(IConfigurationElement element) throws CoreException {
        this.element = element;
        // Created first because getClass below loads the named classes with this handler's class
        // loader; a CoreException here escapes the constructor.
        handlerClass = (IObjectDropHandler) element.createExecutableExtension(CLASS_ATTRIBUTE);
        handlerName = element.getAttribute(NAME_ATTRIBUTE);
        handlerId = element.getAttribute(ID_ATTRIBUTE);
        handlerSource = getClass(element.getAttribute(SOURCECLASS_ATTRIBUTE));
        handlerTarget = getClass(element.getAttribute(TARGETCLASS_ATTRIBUTE));
    }
    
    /**
     * An unresolvable name is logged and yields null; with a null source class isTarget always
     * answers false.
     */
    private Class getClass(String className) {
        Class result = null;
        
        try {
            result = handlerClass.getClass().getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            final Logger logger = ActivityshelfPlugin.getLogger();
            if(logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "err.generic", e);
            }
        }
        
        return result;
    }

    /**
     * Called when something has been dropped; passes the drop to the
     * extension's handler class if this handler applies to it.
     */
    public boolean handleDrop(Object dropped, AMObjectUIEvent event, NodeSummary nodeSummary) {
        try {
            // Exceptions from the type check or the extension's handler are logged and turned into
            // false, so one failing handler cannot break the drop.
            if (isTarget(dropped, nodeSummary)) {
                return handlerClass.handleDrop(dropped, event, nodeSummary);
            }
            else {
                return false;
            }
        }
        catch (Exception err) {
            final Logger logger = ActivityshelfPlugin.getLogger();
            if(logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "error.handleDrop", err);
            }
        }
        return false;
    }
    
    /**
     * Checks whether this handler applies to the dropped object and the target node.
     */
    public boolean isTarget(Object dropped, NodeSummary nodeSummary) {
        boolean result = false;
        
        if (dropped != null && handlerSource != null) {
            // A null target node means the drop is not onto a node, so only the dropped object's
            // type is checked. For example, with source class File, a File dropped with no node is
            // accepted.
            if (nodeSummary == null) {
                if (handlerSource.isInstance(dropped)) {
                    result = true;
                }
            }
            else if (handlerSource.isInstance(dropped) && handlerTarget.isInstance(nodeSummary)) {
                result = true;
            }
        }
        
        return result;
    }
}
