package com.ibm.openactivities.client.uim;

import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    // The shared instance
	private static Activator plugin = null;
    
    // The plugin logger
    private static Logger _logger = null;
	
	// The plugin ID
	public static String PLUGIN_ID = "com.ibm.openactivities.client.uim";
	
	/**
	 * The constructor
	 */
	public Activator() {
		// Constructing an instance always makes it the shared one, so a platform-created activator
		// replaces any earlier instance.
		plugin = this;
	}

	/**
	 * Returns the shared instance, creating it if none has been set yet.
	 */
	public static Activator getDefault() {
		if (plugin==null) {
			// The constructor stores itself in plugin, so the new object need not be kept here.
			new Activator();
		}
		return plugin;
	}

	/**
	 * Get the logger for the plug in. The logger is named after the package
	 * and uses the bundle "package.lastSegment" for its messages.
	 * 
	 * @return  The logger to use in the calling class
	 */
	public static Logger getLogger() {

		if (_logger == null) {
			
			// The logger is named after the package, and its bundle adds the last segment, e.g.
			// "com.ibm.openactivities.client.uim" gives "com.ibm.openactivities.client.uim.uim".
			String PACKAGE = Activator.class.getPackage().getName();
			_logger = Logger.getLogger(
				PACKAGE,
				PACKAGE + "." + PACKAGE.substring(PACKAGE.lastIndexOf('.') + 1));
		}

		return _logger;
	}
	
	////////////////////////////////////////////////////////////////////
	//		GENERAL UTILITIES
	////////////////////////////////////////////////////////////////////
	
	/**
	 * Get an image descriptor for an image in the icons folder
	 *  
	 * @param filename  The name of the image file
	 */
	public static ImageDescriptor getImageDescriptor(String filename) {
		
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, filename);
	}
	
	/**
	 * Get an image from the image registry.
	 *   
	 */
	public static org.eclipse.swt.graphics.Image getImage(String name) {
		
		Image result = getDefault().getImageRegistry().get(name);
		// Images are cached under the tag name, not the file name, so each tag is loaded once.
		if (result!=null){ return result;}
			
		String imageName = Messages.getImageKey(name, Window.getDefaultOrientation()
				!= SWT.RIGHT_TO_LEFT);

		ImageDescriptor imagedesc = getImageDescriptor(imageName);
	
		// With no descriptor, null is returned and nothing is cached, so the lookup repeats on the
		// next call.
		if (imagedesc!=null) {
			result = imagedesc.createImage();	
			getDefault().getImageRegistry().put(name, result);
		}

		return result;
	}
	
}
