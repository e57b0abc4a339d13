/*
 * Maps keyboard input on an activity panel to panel commands: keyPressed matches Enter, Delete,
 * plus and minus by character and Shift+F10 by key code, while keyReleased matches Ctrl
 * combinations by key code. Delete, the context menu and every Ctrl command are gated on the
 * panel's context-menu option.
 */
package com.ibm.openactivities.client.common.components;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

public class ActivityPanelKeyListener implements KeyListener {

    private ActivityPanel _panel;
    
    public ActivityPanelKeyListener(ActivityPanel panel) {
        _panel = panel;
    }
    
    @Override
    public void keyPressed(KeyEvent keyEvent) {
        char   ch        = keyEvent.character;
        int    keyCode   = keyEvent.keyCode; 
        int    state     = keyEvent.stateMask;        
        
        // Branches are tested in order and at most one runs per event; Delete and Shift+F10 do
        // nothing while the context-menu option is off.
        if (ch == '\r') {
            _panel.openCurrentSelection();
        } else if ((ch == SWT.DEL) && (_panel.getViewConfig().isShowContextMenu())) { 
            _panel.deleteCurrentSelection();
        }
        else if ((state == SWT.SHIFT) && (keyCode == SWT.F10)
                && (_panel.getViewConfig().isShowContextMenu())) {
            // The state mask must equal SWT.SHIFT exactly, so Shift held with another modifier
            // does not open the menu.
            _panel.showContextMenu();
        }
        else if (ch == '+') {
            _panel.expandCurrentSelection();            
        }
        else if (ch == '-') {
            _panel.collapseCurrentSelection();            
        }
    }

    @Override
    public void keyReleased(KeyEvent keyEvent) {
        int    keyCode   = keyEvent.keyCode; 
        int    state     = keyEvent.stateMask;  
        
        // These commands fire on key release rather than press, and the mask must equal SWT.CTRL
        // exactly; each branch accepts either of two key codes for its command.
        if (_panel.getViewConfig().isShowContextMenu()) { 
            if ((state == SWT.CTRL) && ((keyCode == 120) || (keyCode == 88))) {
                _panel.cutCurrentSelection();
            } else if ((state == SWT.CTRL) && ((keyCode == 118) || (keyCode == 86))) {
                _panel.pasteClipboardContents();
            } else if ((state == SWT.CTRL) && ((keyCode == 101) || (keyCode == 69))) {
                _panel.editCurrentSelection();
            } else if ((state == SWT.CTRL) && ((keyCode == 111) || (keyCode == 79))) {
                _panel.openCurrentSelection();
            } 
        }
        
    }

}
