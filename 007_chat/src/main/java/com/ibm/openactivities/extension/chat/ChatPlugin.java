package com.ibm.openactivities.extension.chat;

import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Chat Extension plugin class
 * 
 */
public class ChatPlugin extends AbstractUIPlugin
{
	
	private static Logger _logger = null;
	private static ChatPlugin plugin = null;
	public static String PLUGIN_ID = "com.ibm.openactivities.extension.chat";
 
	/**
	 * Each construction records itself as the shared instance returned by getDefault, so the
	 * latest instance wins.
	 */
	public ChatPlugin()
	{
		plugin = this;
	}

	/**
	 * Get default plugin
	 *   
	 */
	public static ChatPlugin getDefault()
	{
		// If no instance has been built yet, one is constructed here; its constructor stores
		// itself in plugin.
		if (plugin == null)
		{
			new ChatPlugin();
		}
		return plugin;
	}
	
	/**
	 * Created lazily on first use and reused after that.
	 */
	public static Logger getLogger()
  {
    if ( _logger == null )
    {
      String  pkg = ChatPlugin.class.getPackage().getName();
      // The resource bundle is the package name plus its last segment, so
      // "com.ibm.openactivities.extension.chat" gives
      // "com.ibm.openactivities.extension.chat.chat".
      _logger = Logger.getLogger( pkg, pkg + "." + pkg.substring( pkg.lastIndexOf( '.' ) + 1 ) );
    }
    return _logger;
  }


	/**
	 * Get an image descriptor for an image file in this plugin
	 * 
	 * @param path path to image
	 * 
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}


	/**
	 * Get an image from the image registry based on the message tag
	 * 
	 * @param messageTag message tag name
	 * 
	 */
	public static Image getImage(final String messageTag)
	{
		// Returns null when the registry has no entry and no descriptor could be made.
		final Image [] retImage = {null};
		final Image bufferImg = ChatPlugin.getDefault().getImageRegistry().get(messageTag);

		if (bufferImg != null)
		{
			retImage[0] = bufferImg;
		}
		else
		{
			// Orientation is read only on a cache miss, so the image stored under messageTag keeps
			// the orientation of its first load.
			String  key = Messages.getImageKey(messageTag, Window.getDefaultOrientation() != SWT.RIGHT_TO_LEFT );
			ImageDescriptor desc = getImageDescriptor(key);

			if (desc != null)
			{
				Image image = desc.createImage();
				// Cached under the tag, not the resolved key, so later calls hit the registry.
				getDefault().getImageRegistry().put(messageTag, image);
				retImage[0] = image;
			}
		}

		return retImage[0];
	}
}
