/*
 * Provides the macOS side of the Notes bootstrap. When the class first loads, it loads the
 * "notesbootstrap" native library and calls init on the SWT display thread. Parenting, focus,
 * window size, the environment lookup and the request check are passed to native methods. Install
 * and version checks look for files in the directory named by the NOTESBIN variable.
 * getControlHandle uses reflection fields, looked up once and cached, to read a Cocoa view pointer
 * from an SWT Control.
 */
package com.ibm.workplace.noteswc.macosx;

import com.ibm.workplace.noteswc.NotesBootstrap;
import com.ibm.workplace.noteswc.NotesListener;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.cocoa.OS;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public class NotesBootstrapMac extends NotesBootstrap {
    private static final String NOTESWC_DLL = "libnoteswc.dylib"; //$NON-NLS-1$
    private static final String NOTES_EXECUTABLE = "Notes";

    /**
     * Cached reflection Field for Control's "view", looked up on the first getControlHandle call
     * and reused afterwards.
     */
    private static Field _viewField = null;

    /**
     * Cached "id" field of the cocoa id class, resolved together with the view lookup.
     */
    private static Field _idField = null;

    public NotesBootstrapMac() {
		super();
	}

	public static native int init();

    static {
        try {
            // syncExec blocks until the runnable finishes on the display thread; any Throwable,
            // including a failed library load, is printed and swallowed so class loading still
            // succeeds.
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    System.loadLibrary("notesbootstrap"); //$NON-NLS-1$
                    System.out.println("Successful to load bootstrap library!"); //$NON-NLS-1$
                    init();
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public int addToPath(String path) {
        // Reports 0 and changes no search path.
        return 0;
    }

    public String getNotesPath() {
        return getenv("NOTESBIN"); //$NON-NLS-1$
    }

    public long setParent(long hWndChild, long hWndParent) {
        return SetParent(hWndChild, hWndParent);
    }

    public long setFocus(long hWnd) {
        return SetFocus(hWnd);
    }

    public Point getWindowSize(long hWnd) {
        int[] dimensions = new int[2];
        GetWindowSize(hWnd, dimensions);
        // A zero from the native side is replaced by a default, so a reported 0x0 window becomes
        // Point(400, 200) and 0x150 becomes Point(400, 150).
        if (dimensions[0] == 0) {
        	dimensions[0] = 400;
        }
        if (dimensions[1] == 0) {
        	dimensions[1] = 200;
        }
        return new Point(dimensions[0], dimensions[1]);
    }

    static final native String getenv(String name);
    static final native long SetParent(long hWndChild, long hWndParent);
    static final native long SetFocus(long hWndSP);
    static final native void GetWindowSize(long hWnd, int[] dimensions);

    static final native boolean CanNotesProcessRequest();

    @Override
    public boolean isNotesClientSupportedVersion() {
        boolean status = false;

        String notesPath = getNotesPath();
        if (notesPath != null) {
            // The version check passes only if the library sits directly in the NOTESBIN
            // directory; an unset variable gives false.
            File f = new File(notesPath + '/' + NOTESWC_DLL);
            status = f.exists();
        }
        return status;
    }

    @Override
    public boolean isNotesClientInstalled() {
        boolean status = false;

        String notesPath = getNotesPath();
        if (notesPath != null) {
            File f = new File(notesPath + '/' + NOTES_EXECUTABLE);
            status = f.exists();
        }
        return status;
    }

    @Override
    public boolean showWindow(long hWnd, int nCmdShow) {
        // Returns false and takes no action.
        return false;
    }

    public static void sendKeyEvent(int eventType, int keyCode, char ch, int state) {
        Display display = Display.getCurrent();
        // The event is dropped when the caller is not on a UI thread or when no shell is active.
        if (display == null)
            return;
        Shell activeShell = display.getActiveShell();
        if (activeShell == null)
            return;
        Event keyEvent = new Event();

        keyEvent.display = display;
        // The focus control may be null; the event is still delivered to the active shell's
        // listeners, not to the focused control.
        keyEvent.widget = display.getFocusControl();

        keyEvent.keyCode = keyCode;
        keyEvent.character = ch;
        keyEvent.stateMask = state;
        activeShell.notifyListeners(eventType, keyEvent);
    }

    @Override
    public boolean canNotesProcessRequest() {
        return CanNotesProcessRequest();
    }

    @Override
    public long getControlHandle(Control control) {
        long handle = 0;
        if (control == null)
            return 0;

        try {
            // Each lookup or access failure is caught silently and leaves the handle at 0, the
            // same result as a null control.
            if (_viewField == null)
                _viewField = Control.class.getDeclaredField("view"); //$NON-NLS-1$

            Object view = _viewField.get(control);
            if (_idField == null) {
                Class<?> id = Class.forName("org.eclipse.swt.internal.cocoa.id"); //$NON-NLS-1$
                _idField = id.getDeclaredField("id"); //$NON-NLS-1$
            }

            // Reads the view object's id field as a raw long pointer.
            handle = _idField.getLong(view);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        return handle;
    }

    public static void disposeNotesViewSync(long noteswc_handle) {
        NotesListener.disposeNotesViewSync(noteswc_handle);
    }

	@Override
	public int getOSVersion() {
		return OS.VERSION_MMB;
	}
}
