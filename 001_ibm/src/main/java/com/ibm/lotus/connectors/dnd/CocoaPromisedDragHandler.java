/*
 * Lets an SWT control on macOS start a drag of promised files, where the files are only created
 * once the drop destination asks for them. When the class loads, it registers a native delegate
 * class whose methods all go to the overloaded static dragPromiseProc dispatchers, and it creates
 * the singleton handler that owns one delegate instance. handleDrag asks the listener for
 * CocoaPromisedFileData, remembers the listener, event and data, and sends the drag message to the
 * control's view. Later native callbacks find the handler through mapDS by the receiver's id and
 * pass control to the matching instance method. Those callbacks then create the files or supply
 * text and HTML from the state that handleDrag stored.
 */
package com.ibm.lotus.connectors.dnd;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.Callback;
import org.eclipse.swt.internal.cocoa.NSApplication;
import org.eclipse.swt.internal.cocoa.NSEvent;
import org.eclipse.swt.internal.cocoa.NSMutableArray;
import org.eclipse.swt.internal.cocoa.NSPasteboard;
import org.eclipse.swt.internal.cocoa.NSPoint;
import org.eclipse.swt.internal.cocoa.NSRect;
import org.eclipse.swt.internal.cocoa.NSString;
import org.eclipse.swt.internal.cocoa.NSURL;
import org.eclipse.swt.internal.cocoa.OS;
import org.eclipse.swt.internal.cocoa.id;
import org.eclipse.swt.widgets.Control;

/**
 * This class provides the ability to drag data lazily.
 * @exclude
 */
public class CocoaPromisedDragHandler {
	/**
	 * The type name is the same string as CocoaPromisedTransfer's promise type, because handleDrag
	 * passes this id to that transfer's javaToNative, whose isSupportedType must accept it.
	 */
	public static int CF_PROMISEFILES = Transfer.registerType("NSFilesPromisePboardType");
	public static int CF_TEXT = Transfer.registerType(OS.NSStringPboardType.getString());
	public static int CF_HTML = Transfer.registerType(OS.NSHTMLPboardType.getString());
	/**
	 * Maps the decimal string of a native object id, either the delegate or a dragged view, to its
	 * handler. Every dispatcher looks up its receiver here and returns 0 when the id is not found.
	 */
	static HashMap mapDS = new HashMap();

	/**
	 * The name of the instance variable added to the native class, given as a null-terminated C
	 * string.
	 */
	static final byte [] SWT_OBJECT = new byte [] {'S', 'W', 'T', '_', 'O', 'B', 'J', 'E', 'C', 'T', '\0'};
	static byte[] types = new byte[] {'*', '\0'};
	static int size = C.PTR_SIZEOF;
	/**
	 * The log2 of the pointer size: 4-byte pointers give 2, 8-byte pointers give 3.
	 */
	static int align = C.PTR_SIZEOF == 4 ? 2 : 3;
	/**
	 * These are held in static fields and never disposed here, so the function addresses
	 * registered on the native class stay usable.
	 */
	static Callback dndCB0Args = null, dndCB1Args = null, dndCB2Args = null, dndCB3Args = null, dndCB7Args = null;
	static long proc0,proc1,proc2,proc3,proc7;
	
	public static final long sel_namesOfPromisedFilesDroppedAtDestination = OS.sel_registerName("namesOfPromisedFilesDroppedAtDestination:");
	public static final long sel_dragPromisedFilesOfTypes = OS.sel_registerName("dragPromisedFilesOfTypes:fromRect:source:slideBack:event:");
	public static final long sel_setDraggingSourceOperationMask = OS.sel_registerName("setDraggingSourceOperationMask:forLocal:");	
	static CocoaPromisedDragHandler _instance = null;
	
	SWTPromiseDelegate promiseDragDelegate;
	private long delegateJniRef = OS.NewGlobalRef(this);
	DragSourceListener _listener;
	DragSourceEvent _event;
	Object _fileData; // the promised file data supplied by the listener

	static {
		// Provides the objcMsgSend and dragImageCallback natives, so it must load before either
		// one is called.
		System.loadLibrary("swt-dnd");
		Class clazz = CocoaPromisedDragHandler.class;
		// The argument counts include the receiver and the selector, and each count binds the
		// dragPromiseProc overload with that many long parameters. For example, 9 leaves seven
		// method arguments for proc7.
		dndCB0Args = new Callback(clazz, "dragPromiseProc", 2);
		proc0 = dndCB0Args.getAddress();
		
		dndCB1Args = new Callback(clazz, "dragPromiseProc", 3);
		proc1 = dndCB1Args.getAddress();
		
		dndCB2Args = new Callback(clazz, "dragPromiseProc", 4);
		proc2 = dndCB2Args.getAddress();
		
		dndCB3Args = new Callback(clazz, "dragPromiseProc", 5);
		proc3 = dndCB3Args.getAddress();
			
		dndCB7Args = new Callback(clazz, "dragPromiseProc", 9);
		proc7 = dndCB7Args.getAddress();
			
		// This selector takes an NSPoint by value, so SWT's adapter wraps proc3, and the
		// five-argument dispatcher copies the point back out of arg1.
		long draggedImage_endedAt_operationProc = OS.CALLBACK_draggedImage_endedAt_operation_(proc3);
			
		String delegateClassName = "SWTPromiseDelegate";	
		long cls = OS.objc_allocateClassPair(OS.class_NSObject, delegateClassName, 0);
			
		OS.class_addIvar(cls, SWT_OBJECT, size, (byte)align, types);
			
		// One proc can serve several selectors with the same arity, because each dispatcher
		// branches on sel.
		OS.class_addMethod(cls, OS.sel_ignoreModifierKeysWhileDragging, proc0, "@:");
		OS.class_addMethod(cls, sel_namesOfPromisedFilesDroppedAtDestination, proc1, "@:@");
		OS.class_addMethod(cls, OS.sel_draggingSourceOperationMaskForLocal_, proc1, "@:I");
		OS.class_addMethod(cls, OS.sel_draggedImage_beganAt_, proc2, "@:@{NSPoint=ff}");
		OS.class_addMethod(cls, OS.sel_pasteboard_provideDataForType_, proc2, "@:@@");		
		OS.class_addMethod(cls, OS.sel_dragImage_at_offset_event_pasteboard_source_slideBack_, proc7, "v@:@{NSPoint=ff}{NSSize=ff}@@@B");
		OS.class_addMethod(cls, OS.sel_draggedImage_endedAt_operation_, draggedImage_endedAt_operationProc, "@:@{NSPoint=ff}I");

		// Ivars and methods have to be added before registration, because the Objective-C runtime
		// does not allow ivars to be added to a registered class.
		OS.objc_registerClassPair(cls);
		
		// This is created last, so the native class already exists when the constructor allocates
		// a delegate.
		_instance = new CocoaPromisedDragHandler();
	}

	CocoaPromisedDragHandler()
	{
		// The global reference is made during field initialisation, before this body runs; a value
		// of 0 means it could not be created.
		if( delegateJniRef == 0 )
		{
			SWT.error( SWT.ERROR_NO_HANDLES);
		}
		// Callbacks sent to this delegate reach this handler because its id becomes a mapDS key,
		// and its ivar holds the JNI reference.
		promiseDragDelegate = (SWTPromiseDelegate)new SWTPromiseDelegate().alloc().init();
		OS
				.object_setInstanceVariable(promiseDragDelegate.id, SWT_OBJECT,
						delegateJniRef);
		// Every dispatcher builds its key in this same format; for example, id 140234 becomes
		// "140234".
		String keyId = promiseDragDelegate.id + "" ;
		mapDS.put(keyId,this);
	}
	
	/**
	 * @return the singleton instance of this class.
	 */
	public static CocoaPromisedDragHandler getInstance( )
	{
		return _instance;
	}
	
	/**
	 * Helper function to call the drag processing method on the view of the control.
	 */
	public void handleDrag(Control control, DragSourceListener listener, DragSourceEvent event) 
	{
		// A null argument returns silently and leaves event.doit unchanged.
		if( control == null || listener == null || event == null )
		{
			return;
		}
		// Only start a promised-file drag when the Option key is held.
		NSEvent currEvent = NSApplication.sharedApplication().currentEvent();	
		long modifierFlags = currEvent.modifierFlags();

		// The flags must equal one of these four exact values, so any extra modifier gives a
		// different value and no promised drag starts.
		boolean bModifierFlags = modifierFlags == 524608 || modifierFlags == 524576 || modifierFlags == 524352 || modifierFlags == 524320;
		if( bModifierFlags == false )
		{
			// the modifier flags are not one of the recognized Option key combinations, so don't start the drag.
			return;
		}
		// Install the drag image callback on the view's class if it isn't already there.
		long callBackProc = CocoaPromisedDragHandler.dragImageCallback(CocoaPromisedDragHandler.proc7);
		long cls = OS.object_getClass(control.view.id);
		long proc = OS.class_getMethodImplementation(cls, OS.sel_dragImage_at_offset_event_pasteboard_source_slideBack_);
		if (proc != callBackProc)
		{
			OS.class_addMethod (cls, OS.sel_dragImage_at_offset_event_pasteboard_source_slideBack_, callBackProc, "v@:@{NSPoint=ff}{NSSize=ff}@@@B");
		}

		// Ask the listener for the promised file data.
		TransferData transferData = new TransferData();
		// The listener sees the promise type in event.dataType and should set event.data to a
		// CocoaPromisedFileData array.
		transferData.type = CocoaPromisedDragHandler.CF_PROMISEFILES;
		event.dataType = transferData;
		
		listener.dragSetData(event); // The event data will change.
		if( event.doit == false )
		{
			// user doesn't want to do this drag.
			return;
		}
		CocoaPromisedTransfer pt = new CocoaPromisedTransfer();
		// A null or empty array, or an entry with no filename, fails validate and raises
		// DND.error. Otherwise transferData.data becomes an NSMutableArray of the filenames.
		pt.javaToNative(event.data, transferData);
		if( transferData.data == null )
		{
			return;
		}

		// Later callbacks use these fields, and the next handleDrag overwrites them, so only the
		// most recent drag's listener and data are used.
		_listener = listener;
		_event = event;
		_fileData = event.data;

		// The view's id is mapped as well, so the dragImage callback installed on the view's class
		// finds this handler.
		String keyId = control.view.id + "" ;
		mapDS.put(keyId, this);
		
		NSPoint pt1 = currEvent.locationInWindow();
    	NSPoint dragPosition = control.view.convertPoint_fromView_(pt1, null);  
		// A 32x32 drag rectangle centred on the drag position.
		NSRect imageLocation = new NSRect();
		// Worked example: a drag position of (100, 50) gives a rectangle at (84, 34) that is 32
		// wide and 32 high.
		imageLocation.x = dragPosition.x - 16;
		imageLocation.y = dragPosition.y - 16;
		imageLocation.width = 32;
		imageLocation.height = 32;
		
		// Send off the drag initiation message to the source view.
		try{
	    	// The native call passes the filename array, the rectangle, the delegate as the drag
	    	// source, slideBack true and the current event. Any Throwable is printed and
	    	// swallowed.
	    	objcMsgSend(control.view.id, sel_dragPromisedFilesOfTypes, transferData.data.id, imageLocation, promiseDragDelegate.id, true, currEvent.id);
	   	} catch(Throwable th) {
	   		th.printStackTrace ();
	   	}
		// we cancel the rest of event processing.
	   	event.doit = false;
		return;
	}
	
	private static final native long objcMsgSend(long id, long sel, long id2, NSRect rect, long sourceDelegate, boolean flag, long id3);
	private static final native long dragImageCallback(long proc);
	
	// --------- all the callback handlers for the delegate ------------------

    long namesOfPromisedFilesDroppedAtDestination(long id, long sel, long arg0)
    {
    	// Create the promised files at the drop destination and return their names.
    	if( arg0 == 0 )
    	{
    		// A null drop location (arg0 of 0) returns 0 and creates no files.
    		return 0;
    	}
    	DragSourceEvent event = _event;
    	DragSourceListener listener = _listener;
    	
    	NSURL url = new NSURL(arg0);
		TransferData transferData = new TransferData();
		// With this type, javaToNative reads transferData.data as the drop URL, calls createFile
		// on each promised file, and keeps only the non-empty names it returns.
		transferData.type = CocoaPromisedTransfer.CF_PROMISEDFILES;
		transferData.data = url;
	
		CocoaPromisedTransfer pt = new CocoaPromisedTransfer();
		pt.javaToNative(_fileData, transferData);

		return transferData.data.id;
    }
    
    /*
     * Only copy operations are offered.
     */
    int draggingSourceOperationMaskForLocal(long id, long sel, long arg0) {
		// Copy is returned whether or not the destination is local (arg0).
		return OS.NSDragOperationCopy;
	}
	
	boolean ignoreModifierKeysWhileDragging(long id, long sel) {
		return false;
	}
	
	void draggedImage_beganAt(long id, long sel, long arg0, long arg1) {
		return;
	}
	
	void dragImage_at_offset_event_pasteboard_source_slideBack( long id, long sel, long image, long arg0, long offset, long event, long pb, long source, long slideBack )
	{
		// The drag pasteboard declares HTML and string types with the delegate as owner, so their
		// content is fetched later through pasteboard:provideDataForType:. The image, offset and
		// slideBack arguments are not used.
		NSPasteboard pasteboard = new NSPasteboard(pb);
		NSMutableArray nativeTypesArray = NSMutableArray.arrayWithCapacity(3);
		nativeTypesArray.addObject(OS.NSHTMLPboardType);
		nativeTypesArray.addObject(OS.NSStringPboardType);
        // The delegate becomes the owner that provides the HTML and text data on demand.
        id s_id = new id(promiseDragDelegate.id);
		pasteboard.addTypes(nativeTypesArray, s_id);

		return;
	}

	void pasteboard_provideDataForType(long id, long sel, long arg0, long arg1) 
	{
		NSPasteboard pasteboard = new NSPasteboard(arg0);
		NSString dataType = new NSString(arg1);
		if (pasteboard == null || dataType == null)
		{
			return;
		}
		TransferData transferData = new TransferData();
		// A pasteboard type name is turned into its registered id, so the string and HTML names
		// match CF_TEXT and CF_HTML.
		transferData.type = Transfer.registerType(dataType.getString());
		// The event stored by handleDrag is reused and reset for each request, and the millisecond
		// clock is cast down to int.
		_event.time = (int) System.currentTimeMillis();
		_event.dataType = transferData;
		_event.data = null;
		_event.doit = true;
		_listener.dragSetData(_event);
		if (_event.doit == false)
		{
			return;
		}
		// The listener must put a String in event.data; any other object type throws
		// ClassCastException here.
		String sdata = 	(String)_event.data;
		if (sdata == null)
		{
			return;
		}
		NSString tdata = NSString.stringWith (sdata);
		// Only the string and HTML types are written, and any other requested type leaves the
		// pasteboard unchanged.
		if (dataType.isEqual (OS.NSStringPboardType))
		{
			pasteboard.setString(tdata, dataType);			
		}
		if (dataType.isEqual(OS.NSHTMLPboardType)) 
		{
			pasteboard.setString(tdata, dataType);
		}
	}

	void draggedImage_endedAt_operation(long id, long sel, long arg0, NSPoint arg1, long arg2) {
		return;
	}
	

	// ------------------- all the registered static class based callbacks      ---------
	static long dragPromiseProc(long id, long sel)
	{
		String keyId = id + "" ;
		CocoaPromisedDragHandler ds = (CocoaPromisedDragHandler) mapDS.get(keyId);
		if( ds == null )
		{
			return 0;
		}
		if (sel == OS.sel_ignoreModifierKeysWhileDragging)
		{
			// The boolean result is returned to the native caller as 1 or 0.
			return ds.ignoreModifierKeysWhileDragging( id, sel ) ? 1 : 0;		
		}
		return 0;
	}
	
	static long dragPromiseProc(long id, long sel, long arg0)
	{
		String keyId = id + "" ;
		CocoaPromisedDragHandler ds = (CocoaPromisedDragHandler) mapDS.get(keyId);
		if( ds == null )
		{
			return 0;
		}
	    if (sel == OS.sel_draggingSourceOperationMaskForLocal_)
		{
	    	return ds.draggingSourceOperationMaskForLocal(id, sel, arg0);
		}
	
        if (sel == sel_namesOfPromisedFilesDroppedAtDestination)
		{
			// Returns the names of the files created at the drop destination.
	    	return ds.namesOfPromisedFilesDroppedAtDestination(id, sel, arg0);
		}
        return 0;
	}

	static long dragPromiseProc(long id, long sel, long arg0, long arg1)
	{
		String keyId = id + "" ;
		CocoaPromisedDragHandler ds = (CocoaPromisedDragHandler) mapDS.get(keyId);
		if( ds == null )
		{
			return 0;
		}
		
		if (sel == OS.sel_draggedImage_beganAt_)
		{
			ds.draggedImage_beganAt(id, sel, arg0, arg1);
		}
		else if (sel == OS.sel_pasteboard_provideDataForType_ ) {
			ds.pasteboard_provideDataForType(id, sel, arg0, arg1);
		}

		return 0;
	}
	
	static long dragPromiseProc(long id, long sel, long arg0, long arg1, long arg2)
	{
		String keyId = id + "" ;
		CocoaPromisedDragHandler ds = (CocoaPromisedDragHandler) mapDS.get(keyId);
		if( ds == null )
		{
			return 0;
		}
		
		if (sel == OS.sel_draggedImage_endedAt_operation_)
		{
			NSPoint pt = new NSPoint();
			// Copies the NSPoint bytes found at address arg1 into a Java NSPoint.
			OS.memmove(pt, arg1, NSPoint.sizeof);	   
			ds.draggedImage_endedAt_operation(id, sel, arg0, pt, arg2);
		}

		return 0;
	}
	
	static long dragPromiseProc(long id, long sel, long arg0, long arg1, long arg2, long arg3, long arg4, long arg5, long arg6)
	{
		String keyId = id + "" ;
		CocoaPromisedDragHandler ds = (CocoaPromisedDragHandler) mapDS.get(keyId);
		if( ds == null )
		{
			return 0;
		}
		
		if( sel == OS.sel_dragImage_at_offset_event_pasteboard_source_slideBack_)
		{
	    	  ds.dragImage_at_offset_event_pasteboard_source_slideBack(id, sel, arg0, arg1, arg2, arg3, arg4, arg5, arg6 );
		}
		return 0;
	}
	
	void onDispose()
	{
		if( delegateJniRef != 0 )
		{
			// Deleting the global reference and zeroing the delegate's ivar means the native
			// delegate no longer points at this handler.
			OS.DeleteGlobalRef(delegateJniRef);
		}
		delegateJniRef = 0;
		if( promiseDragDelegate != null )
		{
			OS.object_setInstanceVariable(promiseDragDelegate.id, SWT_OBJECT, 0);
			promiseDragDelegate.release();
		}
		// After the map is cleared, every later callback finds no handler and returns 0, even
		// though _instance still refers to this object.
		mapDS.clear();
	}
}
