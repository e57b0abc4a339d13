package com.ibm.openactivities.client.perftran;

/*
 * ------------------------------------------------------------------------
 *
 * Module: SyncList.java
 *
 * Description:
 * 
 * A simple list implementaion that holds a set of objects.
 */

public class SyncList {
    private Element front;
    private Element back;

    /*
     * The list is initially empty
     */
    public SyncList() {
    }

    /*
     * add an object to the end of the list
     */
    public void addElement(Object o) {
	addElement(o, null);
    }

    /*
     * add an object to the end of the list; notify any threads waiting 
     * for an object to be added
     */
    public void addElement(Object o, Object monitor) {
	Element e = new Element(o);
	synchronized(this) {
	    if (back != null) {
		back.next = e;
		back = e;
	    } else {
		back = e;
		front = e;
	    }
	}
	// if there's a monitor object, then there are threads 
	// waiting for this object to be added - notify them
	if (monitor != null) {
	    // The notify happens after the element is linked and outside the list lock, so a woken
	    // thread finds it without contending for this list.
	    synchronized(monitor) {
		monitor.notifyAll();
	    }
	}
    }

    /*
     * remove and return the first element in the list
     */
    public Object getElement() {
	Element fr = null;
	synchronized(this) {
	    if (front != null) {
		fr = front;
		front = fr.next;
		// Clearing back when the last element goes keeps the next add from linking onto a removed
		// node.
		if (front == null) {
		    back = null;
		}
	    }
	}
	if (fr != null) {
	    return fr.data;
	} else {
	    return null;
	}
    }

    /*
     * a list item...
     */
    private class Element {
	protected Element next = null;
	protected Object data;

	protected Element(Object o) {
	    data = o;
	}
    }

}
