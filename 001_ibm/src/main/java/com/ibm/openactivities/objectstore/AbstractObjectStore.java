/*
 * Base class for object stores. It keeps the store id and properties from init until term, and
 * exposes a root directory and a historic flag that subclasses set. It also gives subclasses
 * localized messages. getResourceString finds a bundle named after the last segment of the
 * subclass's package and caches it. Before formatting with MessageFormat, it passes the text
 * through fixPattern so that lone apostrophes print literally.
 */
package com.ibm.openactivities.objectstore;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public abstract class AbstractObjectStore implements ObjectStore {

    private static final char SINGLE_QUOTE = '\'';

    private static final char CURLY_BRACE_LEFT = '{';

    private static final char CURLY_BRACE_RIGHT = '}';

    private static final int STATE_INITIAL = 0;

    private static final int STATE_SINGLE_QUOTE = 1;

    private static final int STATE_MSG_ELEMENT = 2;

    /**
     * Cached bundle. It is null until the first lookup succeeds, so a missing bundle is searched
     * for again on every call.
     */
    private transient ResourceBundle resourceBundle = null;

    private String storeId = null;

    private Properties props = null;

    /**
     * Never assigned here, so getObjectStoreRoot returns null unless a subclass sets it.
     */
    protected String _rootDirectory = null;

    protected boolean _usingHistoric = false;

    public void init(String storeId, Properties props) throws ObjectStoreException {
        this.storeId = storeId;
        this.props = props;
    }

    /**
     * After term, getStoreId and getProperties return null until init is called again.
     */
    public void term() throws ObjectStoreException {
        this.storeId = null;
        this.props = null;
    }

    public String getStoreId() {
        return this.storeId;
    }

    public Properties getProperties() {
        return this.props;
    }

    public String getObjectStoreRoot(){
    	return this._rootDirectory;
    }

    public boolean isUsingHistoric(){
    	return this._usingHistoric;
    }

    protected String getResourceString(String msgKey, Object[] msgArgs) {
        ResourceBundle bundle = getResourceBundle();

        // With no bundle, the raw key is returned and any arguments are ignored.
        if (bundle == null) {
            return msgKey;
        }

        // ResourceBundle.getString throws MissingResourceException for an unknown key; that
        // exception is not caught here.
        String msg = bundle.getString(msgKey);

        // Without arguments the text is returned unformatted, so doubled quotes in it stay
        // doubled.
        if (msgArgs != null) {
            msg = MessageFormat.format(fixPattern(msg), msgArgs);
        }

        return msg;
    }

    protected ResourceBundle getResourceBundle() {
        if (this.resourceBundle == null) {
            // Example: a subclass in package a.b.store uses the bundle name "store"; a package
            // name with no dot is used whole.
            String bundleName = this.getClass().getPackage().getName();
            int index = bundleName.lastIndexOf('.');

            if (index > 0) {
                bundleName = bundleName.substring(index + 1);
            }

            Locale l = Locale.getDefault();
            ClassLoader cl = this.getClass().getClassLoader();

            try {
                this.resourceBundle = ResourceBundle.getBundle(bundleName, l, cl);
            } catch (MissingResourceException mrex) {
                try {
                    // Fallback lookup without the subclass's class loader, in case its loader
                    // cannot see the bundle.
                    this.resourceBundle = ResourceBundle.getBundle(bundleName);
                } catch (MissingResourceException mrex2) {
                    this.resourceBundle = null;
                }
            }
        }

        return this.resourceBundle;
    }

    /**
     * Rewrites a message so that MessageFormat keeps single apostrophes. Trace "don't {0}": the
     * quote enters the single-quote state, and the following 't' makes the method emit an extra
     * quote, giving "don''t {0}". An already doubled "''" stays unchanged, and text inside {...}
     * is copied as it is.
     */
    private static String fixPattern(String in) {
        StringBuffer buf = new StringBuffer(in.length() * 2);
        int state = STATE_INITIAL;

        for (int i = 0, max = in.length(); i < max; i++) {
            char nextChar = in.charAt(i);

            switch (state) {
                case STATE_INITIAL:
                    switch (nextChar) {
                        case SINGLE_QUOTE:
                            state = STATE_SINGLE_QUOTE;

                            // Looks ahead for a quoted brace such as '{'. It copies all three
                            // characters as given and skips past them, so MessageFormat still sees
                            // a literal brace.
                            if ((i + 2) < max) {
                                char nextnextChar = in.charAt(i + 1);

                                if (((nextnextChar == CURLY_BRACE_LEFT) || nextnextChar == CURLY_BRACE_RIGHT)
                                        && (in.charAt(i + 2) == SINGLE_QUOTE)) {
                                    buf.append(SINGLE_QUOTE);
                                    buf.append(nextnextChar);
                                    nextChar = SINGLE_QUOTE;
                                    state = STATE_INITIAL;
                                    i = i + 2;
                                }
                            }

                            break;

                        case CURLY_BRACE_LEFT:
                            // Inside an argument element, quotes and braces are copied as they are
                            // until the closing brace.
                            state = STATE_MSG_ELEMENT;
                            break;

                        case CURLY_BRACE_RIGHT:
                        default:
                            break;
                    }

                    break;

                case STATE_SINGLE_QUOTE:
                    switch (nextChar) {
                        case SINGLE_QUOTE:
                            state = STATE_INITIAL;
                            break;

                        default:
                            state = STATE_INITIAL;
                            buf.append(SINGLE_QUOTE);
                            break;
                    }

                    break;

                case STATE_MSG_ELEMENT:
                    switch (nextChar) {
                        case CURLY_BRACE_RIGHT:
                            state = STATE_INITIAL;
                            break;

                        case CURLY_BRACE_LEFT:
                        case SINGLE_QUOTE:
                        default:
                            break;
                    }

                    break;

                default:
                    break;
            }

            buf.append(nextChar);
        }

        // A message that ends on a lone quote gets its second quote here, since no later character
        // triggered it.
        if (state == STATE_SINGLE_QUOTE) {
            buf.append(SINGLE_QUOTE);
        }

        return new String(buf);
    }

}
