/*
 * Links a content item to its thumbnail content, and opens, creates, reads and purges that
 * thumbnail. A ThumbnailDao holds the parent-to-thumbnail uuid mapping, while ContentBo loads and
 * purges the thumbnail content itself. The open methods resolve the thumbnail uuid, load its
 * ContentReference and keep it, with the parent uuid, in instance fields. purge(), getThumbnail,
 * getThumbnailContentUuid and toDataObject read those fields, so an open must succeed before they
 * are called. createThumbnailContent and isValidImageMimeType need no opened state.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.helper.UuidHelper;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.helper.ContentHelper;
import com.ibm.openactivities.internal.service.store.helper.ThumbnailFactory;
import com.ibm.openactivities.internal.service.store.interfaces.ThumbnailDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.io.IOException;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThumbnailBo extends BaseBo
{
    private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();
    private final Logger LOGGER = Logger.getLogger(ThumbnailBo.class.getPackage().getName());

    /**
     * Fetched once in the public constructor and reused by every method.
     */
    private ThumbnailDao _thumbDao = null;
    /**
     * Set by open(ContentReference, BitSet); it stays null until an open succeeds.
     */
    private ContentReference _thumbnailContentRef = null;
    /**
     * Holds the uuid passed to the last successful string open; purge() uses it as the mapping
     * key.
     */
    private String _contentUuid = null;

    private static final boolean USE_FULL_IMAGE_ON_ERROR = true;

    protected ThumbnailBo(ExecutionContext executionContext, BitSet fieldSet) throws OpenActivitiesException
    {
        this(executionContext);
        open(fieldSet);
    }

    public ThumbnailBo(ExecutionContext executionContext) throws OpenActivitiesException
    {
        super(executionContext);
        _thumbDao = getDaoFactory().getThumbnailDao();
    }

    public void open(String parentContentUUID) throws OpenActivitiesException {
        this.open(parentContentUUID, null);
    }

    public void open(String parentContentUUID, BitSet fieldSet) throws OpenActivitiesException
    {
        super.open(fieldSet);

        String uuid = _thumbDao.getThumbnail(parentContentUUID);

        // When there is no valid mapped uuid, the given uuid is treated as the thumbnail's own
        // content uuid, so either a parent uuid or a thumbnail uuid can be opened here.
        if (!UuidHelper.validUuidString(uuid))
        {
            if (LOGGER.isLoggable(Level.FINER))
            {
                LOGGER.finer(parentContentUUID);
            }

            // If we didn't find it by this UUID, try looking up the Thumbnail
            // by the content maybe we were given the UUID of the Thumbnail and
            // not the "parent" content.
            uuid = parentContentUUID;
        }

        ContentBo contentBo = new ContentBo(getExecutionContext());
        contentBo.open(uuid);
        ContentReference thumbnailRef = contentBo.toDataObject();

        // The error message carries the caller's uuid, not the resolved one, when the content
        // yields no data object.
        if (thumbnailRef == null)
        {
            throw new NotFoundException(_csresource.getString("err.no.thumbnail", parentContentUUID));
        }

        _contentUuid = parentContentUUID;
        this.open(thumbnailRef, fieldSet);
    }

    /**
     * Works like open(String, BitSet) but has no fallback: a missing or invalid mapping raises
     * NotFoundException at once.
     */
    public void openIfExists(String parentContentUUID, BitSet fieldSet) throws OpenActivitiesException, NotFoundException
    {
        super.open(fieldSet);

        String uuid = _thumbDao.getThumbnail(parentContentUUID);

        if (!UuidHelper.validUuidString(uuid))
        {
            throw new NotFoundException(_csresource.getString("err.no.thumbnail", parentContentUUID));
        }

        ContentBo contentBo = new ContentBo(getExecutionContext());
        contentBo.open(uuid);
        ContentReference thumbnailRef = contentBo.toDataObject();

        if (thumbnailRef == null)
        {
            throw new NotFoundException(_csresource.getString("err.no.thumbnail", parentContentUUID));
        }

        _contentUuid = parentContentUUID;
        this.open(thumbnailRef, fieldSet);
    }
    
    protected void open(ContentReference thumbRef, BitSet fieldSet) throws OpenActivitiesException
    {
        super.open(fieldSet);
        
        _thumbnailContentRef = thumbRef;
        
        // The permission check is done by opening the thumbnail's node through NodeBo. The NodeBo
        // is not kept, so only an exception thrown by that open has any effect.
        if (!skipPermissionCheck())
        {
            NodeBo nodeBo = new NodeBo(getExecutionContext());
            nodeBo.open(_thumbnailContentRef.getNodeUuid(), fieldSet);
        }
    }
    
    public Content createThumbnailContent(Content content)
    {
        Content thumbnailContent = null;
        
        // Returns null for null content, for a mime type refused by isValidImageMimeType, or when
        // reopening or building the thumbnail fails. Failures are logged as warnings, not thrown.
        if (content != null && isValidImageMimeType(content.getMimeType()))
        {
            try
            {
                // Ensure that the inputStream can be retrieved to call getInputStream()
                ContentHelper.reopenContentForRead(content);

                thumbnailContent = ThumbnailFactory.create(content.getInputStream(), content.getFileName());
            }
            catch (IOException ioe)
            {
                LOGGER.logp(Level.WARNING, "ThumbnailBo", "createThumbnailContent", 
                            _csresource.getString("err.creating.thumbnail", content.getFileName()), ioe);                
            }
            catch (OpenActivitiesException ce)
            {
                LOGGER.logp(Level.WARNING, "ThumbnailBo", "createThumbnailContent", 
                            _csresource.getString("err.creating.thumbnail", content.getFileName()), ce);                
            }
        }
        
        return thumbnailContent;
    }
       
    public void create(ContentReference parentContentRef, ContentReference thumbnailContentRef)
    {
        // Stores only the mapping from parent uuid to thumbnail uuid; neither content item is read
        // or checked.
        _thumbDao.insert(parentContentRef.getUuid(), thumbnailContentRef.getUuid());
    }

    /**
     * Returns false and changes nothing when the parent has no mapped thumbnail. Otherwise it
     * removes the mapping row, closes the object and returns true, even when openForPurge refuses
     * the content.
     */
    public boolean purge(String parentUuid) throws OpenActivitiesException
    {
        boolean success = false;
        
        String thumbUuid = _thumbDao.getThumbnail(parentUuid);
        
        if (thumbUuid != null)
        {
            ContentBo contentBo = new ContentBo(getExecutionContext());
            
            if (contentBo.openForPurge(thumbUuid))
            {            
                contentBo.purge();
            }
            
            _thumbDao.purge(parentUuid);
            
            close();
            
            success = true;
        }
        
        return success;
    }

    /**
     * Needs a prior successful open, because it reads both _thumbnailContentRef and _contentUuid.
     */
    public void purge() throws OpenActivitiesException
    {
        ContentBo contentBo = new ContentBo(getExecutionContext());        
            
        if (contentBo.openForPurge(_thumbnailContentRef.getUuid()))
        {
            contentBo.purge();
        }

        _thumbDao.purge(_contentUuid);
        
        close();
    }
    
    public Content getThumbnail() throws OpenActivitiesException
    {
        ContentBo contentBo = new ContentBo(getExecutionContext());
        contentBo.open(_thumbnailContentRef.getUuid());
        return contentBo.getContent();
    }
    
    // -----------------------------------------------------------------------------------------------------
    //  Implementation Details
    // -----------------------------------------------------------------------------------------------------
    
    public static boolean isValidImageMimeType(String mimeType)
    {
        // The match is case-sensitive: "image/png" passes, while "image/tiff", "Image/png" and
        // "text/plain" all fail.
        if (mimeType == null)
            return false;

        // We don't create thumbnails for TIFF images.
        if (mimeType.startsWith("image/") && !mimeType.equals("image/tiff"))
            return true;
        else
            return false;
    }
    
    public String getThumbnailContentUuid()
    {
        return _thumbnailContentRef.getUuid();
    }
    
    public ContentReference toDataObject() throws OpenActivitiesException
    {
        return _thumbnailContentRef;
    }
}
