package com.ibm.openactivities.atom.parser;

import com.ibm.openactivities.atom.common.Constants;

/**
 * Marker type with no methods of its own; it brings in the Constants names, and BaseHandler
 * implements it.
 */
public interface IHandler  extends  Constants {
}
