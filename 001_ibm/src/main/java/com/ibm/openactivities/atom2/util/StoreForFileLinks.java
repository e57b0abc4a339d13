package com.ibm.openactivities.atom2.util;

import java.util.concurrent.ConcurrentHashMap;

public class StoreForFileLinks {

  /**
   * Shared by every thread for the life of the class and never cleared here; keys are URLs and
   * values are content URIs.
   */
  private static ConcurrentHashMap<String, String> _storeforurllinks = new ConcurrentHashMap<String, String>();
	
  public static String get_storeforurllinks(String _url) {
	return _storeforurllinks.get(_url);
  }
  
  public static void set_storeforurllinks(String _url,String contentUri) {
	_storeforurllinks.put(_url, contentUri);
  }
  
  /**
   * Searches every stored value, so the cost grows with the number of links.
   */
  public static boolean containsContentUri(String contentUri) {
	 if(_storeforurllinks.containsValue(contentUri))
		 return true;
	 else
		 return false;
  }
}
