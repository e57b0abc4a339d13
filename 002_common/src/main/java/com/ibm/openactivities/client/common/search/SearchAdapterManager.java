/*
 * Keeps a registry of search adapters keyed by the getType value of each adapter, so callers can
 * fetch the adapter for a quick find kind by its type string. Adapters are registered through
 * either loadAdapters method and then listed by type or label. Listing follows Hashtable key
 * order, not registration order.
 */
package com.ibm.openactivities.client.common.search;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class SearchAdapterManager
{
   private static SearchAdapterManager instance;

   /**
    * Maps each type string to its adapter. A later adapter with the same type replaces the earlier
    * one.
    */
   private Hashtable _adapters = null;

   /**
    * getInstance - returns instance of SearchAdapterManager
    * @return instance - instance of SearchAdapterManager
    */
   public static SearchAdapterManager getInstance()
   {
      if (instance == null)
      {
         instance = new SearchAdapterManager();
      }

      return instance;
   }

   /**
    * private constructor
    */
   private SearchAdapterManager()
   {
      _adapters = new Hashtable();
   }

   /**
    * load search adapter extension
    */
   public void loadAdapters()
   {
      addAdapter(ActivitySearchAdapter.getInstance());
      addAdapter(TagSearchAdapter.getInstance());
      addAdapter(MemberSearchAdapter.getInstance());
   }
   
   /**
    * load all search adapters specified by List
    */
   public void loadAdapters(List searchAdapters)
   {
      for (int count = 0; count < searchAdapters.size(); count++)
      {
         // Each element must be an ISearchAdapter, or the cast throws ClassCastException.
         addAdapter((ISearchAdapter)searchAdapters.get(count));
      }
   }

   /**
    * getAdapter - get adapter for type passed as param
    * @return ISearchAdapter - adapter for type
    */
   public ISearchAdapter getAdapter(String type)
   {
      // Returns null for an unregistered type.
      return (ISearchAdapter)_adapters.get(type);
   }

   /**
    * addAdapter - add adapter
    */
   private void addAdapter(ISearchAdapter adapter)
   {
      // Hashtable.contains checks values, so the same adapter instance is put only once. A
      // different instance with an existing type still overwrites the earlier adapter.
      if (!_adapters.contains(adapter))
      {
         _adapters.put(adapter.getType(), adapter);
      }
   }

   public int getAdapterTotal()
   {
      return _adapters.size();
   }

   public List getAdapterTypes()
   {
      ArrayList adapters = new ArrayList();
      Enumeration enu = _adapters.keys();
      while (enu.hasMoreElements())
      {
         adapters.add((String)enu.nextElement());
      }

      return adapters;
   }

   private List getAdapterIcons()
   {
      ArrayList imgList = new ArrayList();
      Enumeration enu = _adapters.keys();
      while (enu.hasMoreElements())
      {
         ISearchAdapter adapter = (ISearchAdapter)_adapters.get(enu.nextElement());
         imgList.add(adapter.getIcon());
      }

      return imgList;
   }

   public List getAdapterLabels()
   {
      ArrayList imgList = new ArrayList();
      Enumeration enu = _adapters.keys();
      while (enu.hasMoreElements())
      {
         ISearchAdapter adapter = (ISearchAdapter)_adapters.get(enu.nextElement());
         // Labels are read with null options, so each adapter gives its default label, such as the
         // activity label rather than the entry label.
         imgList.add(adapter.getLabel(null));
      }

      return imgList;
   }
}
