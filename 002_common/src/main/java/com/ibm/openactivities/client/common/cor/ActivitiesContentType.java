package com.ibm.openactivities.client.common.cor;

import com.ibm.content.operations.registry.api.ContentType;

import java.net.URI;
import java.util.Properties;

public class ActivitiesContentType implements ContentType{
	/**
	 * Every instance reports this one type, whatever URL it was built with.
	 */
	private static String CONTENT_TYPE = "application/activities";
	private String url;
	
	public ActivitiesContentType(String url)
    {
        super();
        this.url = url;
    }

	
	@Override
	public ContentType getParentType() {
		return null;
	}

	@Override
	public String getType() {
		return CONTENT_TYPE;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getDescription() {
		
		return null;
	}

	@Override
	public boolean isKindOf(ContentType cntyp) {
		
		// Always false, so this type never counts as a kind of any other type, itself included.
		return false;
	}
	  
    /**
     * Return a Properties object
     *
     * @return property object
     */
    public Properties getAttributes()
    {
        return null;
    }
    
    /**
     * Get the icon for the content type
     *
     * @return  the URI of the icon.
     *
     */
    public URI getIcon()
    {
    	return null;
    }
}
