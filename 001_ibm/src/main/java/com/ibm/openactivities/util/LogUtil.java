/*
 * Keeps one lazily created java.util.logging Logger for the package, tied to a resource bundle,
 * and formats localized messages from that bundle. getLogger creates the logger on first use and
 * logs its level; the trace and debug helpers call it first, then log at FINE or FINEST only when
 * that level is enabled. getString looks messages up in the logger's bundle and falls back to the
 * key itself.
 */
package com.ibm.openactivities.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtil {

		private static Logger LOGGER = null;

        public static Logger getLogger() {
            if (LOGGER == null) {
                String pkg = LogUtil.class.getPackage().getName(); 
            	// The bundle base name is the package name plus ".util"; the logger is stored
            	// before getString runs below, so that lookup can already use its bundle.
            	LOGGER = Logger.getLogger(pkg, pkg + "." + "util");
                if (LOGGER != null) {
                    // A null level means the logger inherits its parent's level, so the logged
                    // message states that the level is unknown.
                    if (LOGGER.getLevel() == null) {
                        LOGGER.info(getString("info.logger.unknown.level"));
                    } else {
                        LOGGER
                            .info(getString("info.logger.level",
                                            LOGGER.getLevel().getLocalizedName()));
                    }
                } else {
                    System.out.println("Activities Service logging instantiation failed!");
                }
            }
            return LOGGER;
        }

        public static String getString(String key) {
            // If getLogger has not run yet, every getString call returns the bare key.
            return getStringInternal(key, null, null, null);
        }

        public static String getString(String key, String param1) {
            return getStringInternal(key, param1, null, null);
        }

        public static String getString(String key, String param1, String param2) {
            return getStringInternal(key, param1, param2, null);
        }

        public static String getString(String key, String param1, String param2,
                                       String param3) {
            return getStringInternal(key, param1, param2, param3);
        }

        public static String getString(String key, String param1, String param2,
                                       String param3, String param4) {
            return getStringInternal(key, param1, param2, param3, param4);
        }

        private static String getStringInternal(String key, String param1,
                                                String param2, String param3) {
            return getStringInternal(key, param1, param2, param3, null);
        }

        /**
         * Returns the key unchanged when no logger exists yet, the logger has no bundle, or the
         * key is missing; otherwise MessageFormat fills {0} to {3}, and a placeholder given a null
         * parameter prints as "null".
         */
        private static String getStringInternal(String key, String param1,
                                                String param2, String param3,
                                                String param4) {
            String rc = null;
            if (LOGGER == null || LOGGER.getResourceBundle() == null) {
                rc = key;
            } else {
                try {
                    rc =
                            MessageFormat.format(LOGGER.getResourceBundle().getString(key),
                                                 param1, param2, param3, param4);
                } catch (MissingResourceException e) {
                    rc = key;
                }
            }
            return rc;
        }

        /**
         * getLogger runs first so the logger exists; FINE is the trace level here, and FINEST is
         * the debug level below.
         */
        public static void traceMessage(String message) {
            getLogger();
            if (LOGGER != null && LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(message);
            }
        }

        public static void traceMessage(String className, String methodName,
                                       String message) {
            getLogger();
            if (LOGGER != null && LOGGER.isLoggable(Level.FINE)) {
                LOGGER.logp(Level.FINE, className, methodName, message);
            }
        }

        /**
         * True only when the logger exists and FINE is loggable; the debug helpers test FINEST
         * instead.
         */
        public static boolean isTraceEnabled() {
            getLogger();
            if (LOGGER != null && LOGGER.isLoggable(Level.FINE)) {
                return true;
            } else {
                return false;
            }
        }

        public static void debugMessage(String message) {
            getLogger();
            if (LOGGER != null && LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(message);
            }
        }

        public static void debugMessage(String className, String methodName,
                                         String message) {
            getLogger();
            if (LOGGER != null && LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.logp(Level.FINEST, className, methodName, message);
            }
        }

        public static boolean isDebugEnabled() {
            getLogger();
            if (LOGGER != null && LOGGER.isLoggable(Level.FINEST)) {
                return true;
            } else {
                return false;
            }
        }
        
        
}
