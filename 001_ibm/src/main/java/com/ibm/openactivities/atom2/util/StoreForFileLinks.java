package com.ibm.openactivities.atom2.util;

import java.util.concurrent.ConcurrentHashMap;

public class StoreForFileLinks {

  /**
   * Shared by every thread for the life of the class and never cleared here; keys are URLs and
   * values are node ids.
   */
  private static ConcurrentHashMap<String, String> _storeforurllinks = new ConcurrentHashMap<String, String>();
	
  public static String get_storeforurllinks(String _url) {
	return _storeforurllinks.get(_url);
  }
  
  public static void set_storeforurllinks(String _url,String nodeid) {
	_storeforurllinks.put(_url, nodeid);
  }
  
  /**
   * Searches every stored value, so the cost grows with the number of links.
   */
  public static boolean containskey(String nodeid) {
	 if(_storeforurllinks.containsValue(nodeid))
		 return true;
	 else
		 return false;
  }
}
