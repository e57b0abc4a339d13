package com.ibm.openactivities.client.common.cor;

import com.ibm.content.operations.eclipse.api.PreviewService;
import com.ibm.openactivities.client.common.ui.CommonInboxPreviewComposite;

import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ActivitiesContentPreview implements PreviewService {

	  public ActivitiesContentPreview()
	    {
	        super();
	    }
	  
	    /**
	     * Return the composite used to preview the specified URI.
	     */
	  public Composite getPreviewer(URI uri, Composite parent)
	    {
	        // Each call creates a new composite under the given parent. The caller releases it
	        // through closePreview.
	        return new CommonInboxPreviewComposite(parent, SWT.NONE, uri);
	    }
	     public Composite getPreviewerWithContext(URI uri, Composite parent, Object context){
	    	// The context is ignored.
	    	return getPreviewer(uri, parent);
	    }
	   /**
	    * The object returned previously when calling getPreviewer will be passed
	    * into this object signaling that the object is no longer needed.
	    *
	    * @param previewer an object returned from getPreviewer
	    */
	    public boolean closePreview(Composite previewer)
	    {
	        // Returns true only when this call disposed the previewer. A null or already disposed
	        // previewer gives false.
	        boolean returnValue = false;
	        if (previewer != null)
	        {
	            if(!previewer.isDisposed())
	            {
	                previewer.dispose();
	                returnValue = true;
	            }
	        }
	        return returnValue;
	    }

}
