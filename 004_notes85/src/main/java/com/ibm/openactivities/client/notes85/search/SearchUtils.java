package com.ibm.openactivities.client.notes85.search;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.service.Activator;
import com.ibm.lconn.client.service.helper.Connector;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.rcp.search.engines.data.SearchLocation;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Static helpers for the search locations: their IDs, menu entries and icons, plus building URLs
 * and fetching a result stream.
 */
public class SearchUtils {
    /**
     * The location ID of the <code>Profile search by name</code> special search location.
     */
    public static final String PROFILES_BY_NAME = "profilesbyname"; //$NON-NLS-1$

    /**
     * The location ID of the <code>Profile search by keyword</code> special search location.
     */
    public static final String PROFILES_BY_KEYWORD = "profilesbykeyword"; //$NON-NLS-1$

    /**
     * The location ID of the <code>All Dogear Bookmarks search</code> special search location.
     */
    public static final String ALL_DOGEAR_BOOKMARKS = "alldogearbookmarks"; //$NON-NLS-1$

    /**
     * The location ID of the <code>My Dogear Bookmarks</code> special search location.
     */
    public static final String MY_DOGEAR_BOOKMARKS = "mydogearbookmarks"; //$NON-NLS-1$

    /**
     * The location ID of the <code>All Communities</code> special search location.
     */
    public static final String ALL_COMMUNITIES = "allcommunities"; //$NON-NLS-1$

    /**
     * The location ID of the <code>My Communities</code> special search location.
     */
    public static final String MY_COMMUNITIES = "mycommunities"; //$NON-NLS-1$

    /**
     * The location ID of the <code>All Blogs</code> special search location.
     */
    public static final String ALL_BLOGS = "allblogs"; //$NON-NLS-1$

    // Activities locations
    public static final String ALL_ACTIVITIES = "allactivities"; //$NON-NLS-1$
    /**
     * Every location ID must differ from the others, because getSearchImages and the callers tell
     * locations apart only by string equality.
     */
    public static final String ACTIVITIES_TODO = "activitiestodo"; //$NON-NLS-1$
    public static final String ACTIVITIES_ITEMS_WITH_ATTACHMENTS = "activitiesitemswithattachments"; //$NON-NLS-1$

    /**
     * Encode text for query, mainly for replacing URL illegal characters.
     * 
     * @param text - text to encode
     */
    public static String encodeQueryText(String text) {
        try {
            // Spaces become "+" and reserved characters become percent-encoded UTF-8 bytes, so "a
            // b&c" becomes "a+b%26c". A null text throws NullPointerException from URLEncoder.
            text = URLEncoder.encode(text, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run. If it
            // did run, the text would be returned unencoded.
            final Logger logger = ActivityshelfPlugin.getLogger();
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
            }
        }
        return text;
    }

    /**
     * Get a URL object from its string representation.
     */
    public static URL getURL(String urlStr) {
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            final Logger logger = ActivityshelfPlugin.getLogger();
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
            }
        }
        // A malformed string falls back to a fixed URL instead of null. getIStream recognizes that
        // exact URL and skips the request, so the two strings must stay identical.
        if (url == null) {
            try {
                url = new URL("http://******"); //$NON-NLS-1$
            } catch (Exception e) {
            }
        }
        return url;
    }

    /**
     * Get all possible search locations.
     * 
     * @return An array of all of this engine's possible search locations
     */
    public static SearchLocation[] getSearchLocations() {
        // The array length must equal the highest index used plus one. Adding a location means
        // growing the array and shifting the later indices.
        SearchLocation[] connectionsSearchLocations = new SearchLocation[14];

        // Profile Related
        connectionsSearchLocations[0] = new SearchLocation(PROFILES_BY_NAME,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.profiles.by.name")); //$NON-NLS-1$
        connectionsSearchLocations[1] = new SearchLocation(PROFILES_BY_KEYWORD,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.profiles.by.keyword")); //$NON-NLS-1$
        // Separators sit between the groups at indices 2, 5, 8 and 10. The per-group methods below
        // list the same entries and must be kept in step with this array.
        connectionsSearchLocations[2] = SearchLocation.SEPARATOR;

        // Bookmarks Related
        connectionsSearchLocations[3] = new SearchLocation(ALL_DOGEAR_BOOKMARKS,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.all.dogear.bookmarks")); //$NON-NLS-1$
        connectionsSearchLocations[4] = new SearchLocation(MY_DOGEAR_BOOKMARKS,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.my.dogear.bookmarks")); //$NON-NLS-1$
        connectionsSearchLocations[5] = SearchLocation.SEPARATOR;

        // Communities Related
        connectionsSearchLocations[6] = new SearchLocation(ALL_COMMUNITIES,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.all.communities")); //$NON-NLS-1$
        connectionsSearchLocations[7] = new SearchLocation(MY_COMMUNITIES,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.my.communities")); //$NON-NLS-1$
        connectionsSearchLocations[8] = SearchLocation.SEPARATOR;

        // Blog Related
        connectionsSearchLocations[9] = new SearchLocation(ALL_BLOGS,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.all.blogs")); //$NON-NLS-1$
        connectionsSearchLocations[10] = SearchLocation.SEPARATOR;

        // Activities Related
        connectionsSearchLocations[11] = new SearchLocation(ALL_ACTIVITIES,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.all.activities")); //$NON-NLS-1$
        connectionsSearchLocations[12] = new SearchLocation(ACTIVITIES_TODO,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.activities.todo")); //$NON-NLS-1$
        connectionsSearchLocations[13] = new SearchLocation(ACTIVITIES_ITEMS_WITH_ATTACHMENTS,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.activities.items.attachments")); //$NON-NLS-1$

        return connectionsSearchLocations;
    }

    /**
     * Get all possible Communities search locations.
     */
    public static SearchLocation[] getCommunitiesSearchLocations() {
        SearchLocation[] communityLocations = new SearchLocation[2];

        // Communities
        communityLocations[0] = new SearchLocation(ALL_COMMUNITIES,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.all.communities")); //$NON-NLS-1$
        communityLocations[1] = new SearchLocation(MY_COMMUNITIES,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.my.communities")); //$NON-NLS-1$

        return communityLocations;
    }

    /**
     * Get all possible Dogear search locations.
     */
    public static SearchLocation[] getDogearSearchLocations() {
        SearchLocation[] dogearLocations = new SearchLocation[2];

        // Dogear
        dogearLocations[0] = new SearchLocation(ALL_DOGEAR_BOOKMARKS,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.all.dogear.bookmarks")); //$NON-NLS-1$
        dogearLocations[1] = new SearchLocation(MY_DOGEAR_BOOKMARKS,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.my.dogear.bookmarks")); //$NON-NLS-1$

        return dogearLocations;
    }

    /**
     * Get all possible Blogs search locations.
     */
    public static SearchLocation[] getBlogsSearchLocations() {
        SearchLocation[] blogLocations = new SearchLocation[1];

        // Blogs
        blogLocations[0] = new SearchLocation(ALL_BLOGS,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.all.blogs")); //$NON-NLS-1$

        return blogLocations;
    }

    /**
     * Get all possible Activities search locations.
     */
    public static SearchLocation[] getActivitiesSearchLocations() {
        SearchLocation[] actLocations = new SearchLocation[3];

        // Activities
        actLocations[0] = new SearchLocation(ALL_ACTIVITIES,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.all.activities")); //$NON-NLS-1$
        actLocations[1] = new SearchLocation(ACTIVITIES_TODO,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.activities.todo")); //$NON-NLS-1$
        actLocations[2] = new SearchLocation(ACTIVITIES_ITEMS_WITH_ATTACHMENTS,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.activities.items.attachments")); //$NON-NLS-1$

        return actLocations;
    }

    /**
     * Get all possible Profiles search locations.
     */
    public static SearchLocation[] getProfilesSearchLocations() {
        SearchLocation[] profilesLocations = new SearchLocation[2];

        // Profiles
        profilesLocations[0] = new SearchLocation(PROFILES_BY_NAME,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.profiles.by.name")); //$NON-NLS-1$
        profilesLocations[1] = new SearchLocation(PROFILES_BY_KEYWORD,
                ActivityshelfPlugin.getResourceString("str.connections.search.location.profiles.by.keyword")); //$NON-NLS-1$

        return profilesLocations;
    }

    /**
     * Installs the default SSL socket factory, validating certificates with the platform's default trust managers.
     */
    private static void createTrustManager() {
        try {
            SSLContext sc = SSLContext.getInstance(AccountsHelper.getSslProtocol());
            // Passing null key and trust managers makes the context use the platform defaults, so
            // certificates are validated against the default trust store.
            sc.init(null, null, new SecureRandom());
            // This replaces the default factory for every later HttpsURLConnection in the process.
            // If anything above fails, the previous default stays in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    /**
     * query on url to get inputStream
     * 
     * @param url the URL to query
     * @return the response stream, or null if it could not be retrieved
     */
    public static InputStream getIStream(URL url) {
        InputStream input = null;

        if (url != null) {
            // The socket factory is installed again on every call, before any request is made.
            SearchUtils.createTrustManager();

            Connector connector = new Connector(url.toString(), "|");
            // The fallback URL from getURL and an empty URL are never requested. In those cases
            // input stays null and the error dialog below is shown.
            if (!(url.toString().equals("http://******") || url.toString().length() == 0 || url.toString().equals("")))
                input = connector.get(url.toString());
        }

        // error dialog for invalid inputstream
        if ((url == null) || (input == null)) {
            // The dialog has to open on the UI thread, so it runs in a UIJob. schedule returns at
            // once, and this method returns null without waiting for the user.
            UIJob j = new UIJob(ActivityshelfPlugin.getResourceString("str.error.notinitialized.title")) {

                public IStatus runInUIThread(IProgressMonitor monitor) {
                    String title = Activator.getResourceString("str.service.monitor.dialog.title") ; 
                    MessageDialog.openError(
                            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, Activator.getResourceString("str.lconn.client.noservice.connectFailed")); 
                    return Status.OK_STATUS;

                }
            };
            j.schedule();
        }
        return input;
    }

    /**
     * Maps a location ID to its icon, and the locations of one group share a single image. Unknown
     * IDs return null, and a null ID throws NullPointerException.
     */
    public static Image getSearchImages(String locationId) {

        if (locationId.equals(SearchUtils.ALL_ACTIVITIES)) {
            return ActivityshelfPlugin.getImage("image.activity");
        } else if (locationId.equals(SearchUtils.ALL_DOGEAR_BOOKMARKS))
            return ActivityshelfPlugin.getImage("image.connections.dogear");
        else if (locationId.equals(SearchUtils.ALL_COMMUNITIES))
            return ActivityshelfPlugin.getImage("image.connections.communities");
        else if (locationId.equals(SearchUtils.PROFILES_BY_NAME))
            return ActivityshelfPlugin.getImage("image.connections.profile");
        else if (locationId.equals(SearchUtils.ALL_BLOGS))
            return ActivityshelfPlugin.getImage("image.connections.blogs");
        else if (locationId.equals(SearchUtils.PROFILES_BY_KEYWORD))
            return ActivityshelfPlugin.getImage("image.connections.profile");
        else if (locationId.equals(SearchUtils.MY_DOGEAR_BOOKMARKS))
            return ActivityshelfPlugin.getImage("image.connections.dogear");
        else if (locationId.equals(SearchUtils.MY_COMMUNITIES))
            return ActivityshelfPlugin.getImage("image.connections.communities");
        else if (locationId.equals(SearchUtils.ACTIVITIES_TODO))
            return ActivityshelfPlugin.getImage("image.activity");
        else if (locationId.equals(SearchUtils.ACTIVITIES_ITEMS_WITH_ATTACHMENTS))
            return ActivityshelfPlugin.getImage("image.activity");
        
        return null;
    }

}
