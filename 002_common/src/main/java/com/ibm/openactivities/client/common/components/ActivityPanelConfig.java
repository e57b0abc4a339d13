/*
 * Builds a bundle of on/off display options for an activity panel from one of four style presets,
 * along with a preview container and a default display type. Every on/off option is a single bit
 * in one int mask. Each is* getter tests its bit, each setShow* setter sets or clears it, and the
 * constructor applies the preset before any caller sees the object. A few getters also read a user
 * preference through SidebarPreferences, so their result can differ from the bit alone. The
 * preview container is created on first request unless a caller supplies one.
 */
package com.ibm.openactivities.client.common.components;

import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.util.SidebarPreferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Instances stay mutable after construction: public setters can override the preset, while the
 * private home-view setters leave those flags fixed by the chosen style.
 */
public class ActivityPanelConfig {

    /**
     * Four distinct instances used as constants that configByStyle compares by identity, so a new
     * style needs both a constant here and its own branch there; a style with no branch keeps an
     * all-off mask.
     */
    public static final class PanelStyle {
        public static final PanelStyle MAIN_SHELF = new PanelStyle();
        public static final PanelStyle ACTIVITY_PICKER = new PanelStyle();
        public static final PanelStyle ACTIVITY_CENTER_VIEW = new PanelStyle();
        public static final PanelStyle ACTIVITY_PICKER_SIMPLE = new PanelStyle();
    }

    /**
     * Each flag is a distinct power of two, so any set of them combines in _attributes without
     * collision; the 27 flags use bits 0 through 26, and a new flag must take an unused bit such
     * as 0x8000000 while staying below the sign bit.
     */
    private static final int MAIN_TOOLBAR = 1;
    private static final int STATUS_TOOLBAR = 2;
    private static final int NAVIGATION_BAR = 4;
    private static final int HOME_ACTION = 8;
    private static final int NEW_ACTION = 0x10;
    private static final int BROWSER_ACTION = 0x20;
    private static final int SEARCH_BAR = 0x40;
    private static final int CUSTOM_ACTION_BAR = 0x80;
    private static final int TITLE_AREA = 0x100;
    private static final int FOOTER_AREA = 0x200;
    private static final int PREVIEW_AREA = 0x400;
    private static final int POPUP_PREVIEW = 0x800;

    private static final int HOME_ACTION_MYACTIVITES = 0x1000;
    private static final int HOME_ACTION_TASKS = 0x2000;
    private static final int HOME_ACTION_EVERYTHING = 0x4000;
    private static final int HOME_ACTION_TRASH = 0x8000;
    private static final int HOME_ACTION_TEMPLATES = 0x10000;
    private static final int HOME_ACTION_FULL = 0x20000;

    private static final int CONTEXT_MENU = 0x40000;

    private static final int DISABLE_UPDATE = 0x80000;

    private static final int SHOW_HELP_VIEW = 0x100000;

    private static final int HOME_ACTION_COMPLETED = 0x200000; 
    private static final int HOME_ACTION_TUNEDOUT  = 0x400000;
    private static final int HOME_ACTION_PUBLIC_ACTIVITIES = 0x800000;
    private static final int ACTIVITIES_BY_PRIORITY = 0x1000000;

    private static final int ACTIVITY_CONTENT_VIEW  = 0x2000000;
    private static final int ACTIVITY_HOME_VIEW     = 0x4000000;
    
    /**
     * _style is replaced by MAIN_SHELF when null is passed, _preview stays null until
     * setPreviewContainer or getPreviewContainer fills it, and _attributes starts at zero, so
     * every option is off until a setter turns it on.
     */
    private PanelStyle _style                = null;
    private int        _attributes;
    private IPreviewContainer _preview       = null;
    /**
     * Only the ACTIVITY_CENTER_VIEW preset changes this default.
     */
    private ActivityPanel.DisplayType _defaultDisplayType  = ActivityPanel.DisplayType.MY_ACTIVITIES;

    
    /**
     * The preset is applied here, so any later call to a public setter wins over the preset for
     * the same flag.
     */
    public ActivityPanelConfig(PanelStyle style) {
        _style = style;
        configByStyle();
    }
    
    /**
     * The mask is still zero when this runs from the constructor, so calls with false leave it
     * unchanged and any flag a branch does not mention stays off; for example, ACTIVITY_PICKER
     * never calls setShowTitleArea, so isShowTitleArea returns false for it.
     */
    private void configByStyle() {
        if (_style == null) {
            _style = PanelStyle.MAIN_SHELF;
        }
        // MAIN_SHELF is the only preset that turns on the completed, tuned-out, public-activities,
        // by-priority and activities-home views; it enables both footer and status tool bar, yet
        // the getters report at most one, since one requires showOldUI and the other its negation.
        if (_style == PanelStyle.MAIN_SHELF) {
            setShowTitleArea(true);
            setShowStatusToolBar(true);
            setShowMainToolBar(true);
            setShowFooterArea(true);
            setShowHomeAction(true);
            setShowNavigationBar(true);
            setShowNewAction(true);
            setShowBrowserAction(true);
            setShowSearchBar(true);
            setShowPopupPreivew(true);
            setShowHomeMyActivitiesView(true);
            setShowHomeTasksView(false);
            setShowHomeEverythingView(true);
            setShowHomeTrashView(true);
            setShowHomeTemplateView(true);
            setShowContextMenu(true);
            setShowHelpView(true); 
            setShowHomeCompletedView(true);
            setShowHomeTunedoutView(true);
            setShowHomePublicActivitiesView(true);
            setShowActivitiesByPriorityView(true);
            setShowActivityContentView(true);
            setShowActivitiesHome(true);
        } else if (_style == PanelStyle.ACTIVITY_PICKER) {
            setShowMainToolBar(true);
            setShowStatusToolBar(false);
            setShowNavigationBar(true);
            setShowHomeAction(true);
            setShowHomeMyActivitiesView(true);
            setShowBrowserAction(false);
            setShowSearchBar(true);
            setShowPopupPreivew(false);
            setShowHelpView(false);
            setDisableUpdates(true);
            setShowActivityContentView(true);
            setShowActivitiesHome(false);
        } else if (_style == PanelStyle.ACTIVITY_PICKER_SIMPLE) {
            setShowStatusToolBar(false);
            setShowMainToolBar(false);
            setShowNavigationBar(false);
            setShowHomeAction(false);
            setShowHomeMyActivitiesView(true);
            setShowBrowserAction(false);
            setShowSearchBar(true);
            setShowPopupPreivew(false);
            setShowHelpView(false);
            setDisableUpdates(true);
            setShowActivityContentView(false);
            setShowActivitiesHome(false);
        } else if (_style == PanelStyle.ACTIVITY_CENTER_VIEW) {
            setShowTitleArea(false);
            setShowFooterArea(false);
            setShowStatusToolBar(false);
            setShowMainToolBar(true);
            setShowHomeAction(true);
            setShowNavigationBar(true);
            setShowNewAction(true);
            setShowBrowserAction(true);
            setShowSearchBar(true);
            setShowPopupPreivew(false);
            setShowPreviewArea(true);
            setShowHomeFullView(true); 
            setShowHomeMyActivitiesView(true);
            setShowHomeTasksView(true);
            setShowHomeEverythingView(true);
            setShowHomeTrashView(true);
            setShowHomeTemplateView(true);
            setShowContextMenu(true);
            setDefaultDisplayType(ActivityPanel.DisplayType.VIEW_CENTER);
            setShowHelpView(true);
            setShowActivityContentView(true);
            setShowActivitiesHome(false);
        }
    }
    
    public PanelStyle getStyle() {
        return _style;        
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Navigation Bar
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowNavigationBar() {
        // Each plain getter masks one bit and compares it against zero, so its result does not
        // depend on any other flag.
        return ((_attributes & NAVIGATION_BAR) != 0);
    }

    /**
     * Setters OR a bit in to turn it on and AND with its complement to turn it off, leaving other
     * flags untouched; for example, with the mask at 0x44 (search bar plus navigation bar),
     * clearing NAVIGATION_BAR leaves 0x40.
     */
    public void setShowNavigationBar( boolean showIt) {
        if (showIt) {
            _attributes |= NAVIGATION_BAR; 
        } else {
            _attributes &= ~NAVIGATION_BAR; 
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Custom Action Bar
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowCustomToolBar() {
        return ((_attributes & CUSTOM_ACTION_BAR) != 0);
    }
    
    /**
     * No preset sets CUSTOM_ACTION_BAR, so it is on only after an explicit
     * setShowCustomToolBar(true).
     */
    public void setShowCustomToolBar( boolean showIt) {
        if (showIt) {
            _attributes |= CUSTOM_ACTION_BAR; 
        } else {
            _attributes &= ~CUSTOM_ACTION_BAR; 
        }        
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Footer Area
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowFooterArea() {
        // The FOOTER_AREA bit alone is not enough: the getter also requires showOldUI, so when the
        // preference selects the new UI it returns false even for MAIN_SHELF.
        return (showOldUI() && ((_attributes & FOOTER_AREA) != 0));
    }
    
    public void setShowFooterArea( boolean showIt) {
        if (showIt) {
            _attributes |= FOOTER_AREA; 
        } else {
            _attributes &= ~FOOTER_AREA; 
        }        
    }
    
    /**
     * Returns the negation of the show.new.ui preference, read with true as its fallback argument;
     * the footer, status tool bar and browser action getters all depend on it.
     */
    public static boolean showOldUI() {
        return !SidebarPreferences.getBooleanPreference("show.new.ui", true);
    }

    /**
     * Reads the same show.new.ui key as showOldUI but passes false as the fallback argument, and
     * returns the value without negating it.
     */
    public static boolean showNewUI() {
        return SidebarPreferences.getBooleanPreference("show.new.ui", false);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Status Tool Bar
    ////////////////////////////////////////////////////////////////////////////////
    public void setShowStatusToolBar( boolean showIt) {
        if (showIt) {
            _attributes |= STATUS_TOOLBAR; 
        } else {
            _attributes &= ~STATUS_TOOLBAR; 
        }        
    }
    
    /**
     * Gated the opposite way to the footer: the STATUS_TOOLBAR bit counts only while showOldUI is
     * false.
     */
    public boolean isShowStatusToolBar() {
        return (!showOldUI() && ((_attributes & STATUS_TOOLBAR) != 0));
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Main Tool Bar
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowMainToolBar() {
        return ((_attributes & MAIN_TOOLBAR) != 0);
    }

    public void setShowMainToolBar( boolean showIt) {
        if (showIt) {
            _attributes |= MAIN_TOOLBAR; 
        } else {
            _attributes &= ~MAIN_TOOLBAR; 
        }        
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Search Bar
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowSearchBar() {
        return ((_attributes & SEARCH_BAR) != 0);
    }
    
    public void setShowSearchBar( boolean showIt) {
        if (showIt) {
            _attributes |= SEARCH_BAR; 
        } else {
            _attributes &= ~SEARCH_BAR; 
        }        
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Title Area
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowTitleArea() {
        return ((_attributes & TITLE_AREA) != 0);
    }

    public void setShowTitleArea( boolean showIt) {
        if (showIt) {
            _attributes |= TITLE_AREA; 
        } else {
            _attributes &= ~TITLE_AREA; 
        }        
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Home Action
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowHomeAction() {
        return ((_attributes & HOME_ACTION) != 0);
    }

    public void setShowHomeAction( boolean showIt) {
        if (showIt) {
            _attributes |= HOME_ACTION; 
        } else {
            _attributes &= ~HOME_ACTION; 
        }        
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Disable Updates
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isDisableUpdates() {
        return ((_attributes & DISABLE_UPDATE) != 0);
    }

    /**
     * Passing true sets DISABLE_UPDATE so isDisableUpdates returns true; both picker presets do
     * this.
     */
    public void setDisableUpdates( boolean showIt) {
        if (showIt) {
            _attributes |= DISABLE_UPDATE; 
        } else {
            _attributes &= ~DISABLE_UPDATE; 
        }        
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Preview Container
    ////////////////////////////////////////////////////////////////////////////////
    public void setPreviewContainer( IPreviewContainer preview) {
        // Supplying a container also turns on the preview area flag, so no separate
        // setShowPreviewArea call is needed; passing null still sets the flag and leaves
        // getPreviewContainer to build the default later.
        setShowPreviewArea(true);
        _preview = preview;
    }
    
    /**
     * Fallback preview showing the selected node's name in a bordered SWT label; selectionChanged
     * relies on createControl having run first, because the label is assigned only there.
     */
    class DefaultPreviewContainer implements IPreviewContainer {

        @Override
        public Control createControl(Composite parent) {
            label = new Label(parent, SWT.BORDER);
            return label;
        }

        /**
         * For a node named R&D the label receives R&&D and displays R&D; replaceAll takes a
         * regular expression, but an ampersand has no special meaning there, so each one is
         * doubled literally.
         */
        @Override
        public void selectionChanged(NodeSummary selectedNode) {
            //
            // Replace "&" with "&&" otherwise "&" is displayed as platform mnemonic
            //
            label.setText(selectedNode.getName().replaceAll("&", "&&"));
        }
        
        /**
         * Stays null until createControl runs; each createControl call replaces it with the newly
         * built label.
         */
        Label label = null;
        
    }
    
    /**
     * Creates and caches a DefaultPreviewContainer on first call, so repeated calls return the
     * same object; unlike setPreviewContainer, this does not set the preview area flag.
     */
    public IPreviewContainer getPreviewContainer() {
        if (_preview == null) {
            _preview = new DefaultPreviewContainer();
        }
        return _preview;
    }
    
    public boolean isShowPreviewArea() {
        return ((_attributes & PREVIEW_AREA) != 0);
    }
    
    public void setShowPreviewArea( boolean showIt) {
        if (showIt) {
            _attributes |= PREVIEW_AREA; 
        } else {
            _attributes &= ~PREVIEW_AREA; 
        }        
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // New Action
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowNewAction() {
        return ((_attributes & NEW_ACTION) != 0);
    }

    public void setShowNewAction( boolean showIt) {
        if (showIt) {
            _attributes |= NEW_ACTION; 
        } else {
            _attributes &= ~NEW_ACTION; 
        }        
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Browser Action
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowBrowserAction() {
        // Like the status tool bar, reported only while showOldUI is false; the picker presets
        // clear the bit anyway.
        return (!showOldUI() && ((_attributes & BROWSER_ACTION) != 0));
    }

    public void setShowBrowserAction( boolean showIt) {
        if (showIt) {
            _attributes |= BROWSER_ACTION; 
        } else {
            _attributes &= ~BROWSER_ACTION; 
        }        
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Popup Preview
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowPopupPreivew() {
        return ((_attributes & POPUP_PREVIEW) != 0);
    }
    
    public void setShowPopupPreivew( boolean showIt) {
        if (showIt) {
            _attributes |= POPUP_PREVIEW; 
        } else {
            _attributes &= ~POPUP_PREVIEW; 
        }        
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Context Menu
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowContextMenu() {
        return ((_attributes & CONTEXT_MENU) != 0);
    }
    
    public void setShowContextMenu( boolean showIt) {
        if (showIt) {
            _attributes |= CONTEXT_MENU; 
        } else {
            _attributes &= ~CONTEXT_MENU; 
        }        
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // Help View
    ////////////////////////////////////////////////////////////////////////////////

    public void setShowHelpView( boolean showIt) {
        if (showIt) {
            _attributes |= SHOW_HELP_VIEW; 
        } else {
            _attributes &= ~SHOW_HELP_VIEW; 
        }        
    }
    
    public boolean isShowHelpView() {
        return ((_attributes & SHOW_HELP_VIEW) != 0);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Home Actions
    ////////////////////////////////////////////////////////////////////////////////
    public boolean isShowHomeFullView() {
        return ((_attributes & HOME_ACTION_FULL) != 0);
    }

    /**
     * Public, unlike most home-view setters; among the presets only ACTIVITY_CENTER_VIEW turns it
     * on.
     */
    public void setShowHomeFullView(boolean showIt) {
        if (showIt) {
            _attributes |= HOME_ACTION_FULL;
        } else {
            _attributes &= ~HOME_ACTION_FULL;
        }
    }

    public boolean isShowHomeTrashView() {
        return ((_attributes & HOME_ACTION_TRASH) != 0);
    }

    /**
     * This and the other home-view setters below, through setShowActivitiesByPriorityView, are
     * private, so those flags come only from the preset chosen in configByStyle.
     */
    private void setShowHomeTrashView(boolean showIt) {
        if (showIt) {
            _attributes |= HOME_ACTION_TRASH;
        } else {
            _attributes &= ~HOME_ACTION_TRASH;
        }
    }

    public boolean isShowHomeTasksView() {
        return ((_attributes & HOME_ACTION_TASKS) != 0);
    }

    private void setShowHomeTasksView(boolean showIt) {
        if (showIt) {
            _attributes |= HOME_ACTION_TASKS;
        } else {
            _attributes &= ~HOME_ACTION_TASKS;
        }
    }

    public boolean isShowHomeEverythingView() {
        return ((_attributes & HOME_ACTION_EVERYTHING) != 0);
    }

    private void setShowHomeEverythingView(boolean showIt) {
        if (showIt) {
            _attributes |= HOME_ACTION_EVERYTHING;
        } else {
           _attributes &= ~HOME_ACTION_EVERYTHING;
        }
    }

    public boolean isShowHomeMyActivitiesView() {
        return ((_attributes & HOME_ACTION_MYACTIVITES) != 0);
    }

    private void setShowHomeMyActivitiesView(boolean showIt) {
        if (showIt) {
            _attributes |= HOME_ACTION_MYACTIVITES;
        } else {
           _attributes &= ~HOME_ACTION_MYACTIVITES;
        }
    }

    public boolean isShowHomeTemplateView() {
        return ((_attributes & HOME_ACTION_TEMPLATES) != 0);
    }

    private void setShowHomeTemplateView(boolean showIt) {
        if (showIt) {
            _attributes |= HOME_ACTION_TEMPLATES;
        } else {
           _attributes &= ~HOME_ACTION_TEMPLATES;
        }
    } 


    public boolean isShowHomeCompletedView() {
        return ((_attributes & HOME_ACTION_COMPLETED) != 0);
    }

    private void setShowHomeCompletedView(boolean showIt) {
        if (showIt) {
            _attributes |= HOME_ACTION_COMPLETED;
        } else {
           _attributes &= ~HOME_ACTION_COMPLETED;
        }
    } 

    public boolean isShowHomeTunedoutView() {
        return ((_attributes & HOME_ACTION_TUNEDOUT) != 0);
    }

    private void setShowHomeTunedoutView(boolean showIt) {
        if (showIt) {
            _attributes |= HOME_ACTION_TUNEDOUT;
        } else {
           _attributes &= ~HOME_ACTION_TUNEDOUT;
        }
    } 
                                                   
    
    public boolean isShowHomePublicActivitiesView() {
        return ((_attributes & HOME_ACTION_PUBLIC_ACTIVITIES) != 0);
    }

    private void setShowHomePublicActivitiesView(boolean showIt) {
        if (showIt) {
            _attributes |= HOME_ACTION_PUBLIC_ACTIVITIES;
        } else {
           _attributes &= ~HOME_ACTION_PUBLIC_ACTIVITIES;
        }
    }

    public boolean isShowActivitiesByPriorityView() {
        return ((_attributes & ACTIVITIES_BY_PRIORITY) != 0);
    }

    private void setShowActivitiesByPriorityView(boolean showIt) {
        if (showIt) {
            _attributes |= ACTIVITIES_BY_PRIORITY;
        } else {
           _attributes &= ~ACTIVITIES_BY_PRIORITY;
        }
    }
    
    public boolean isShowActivityContentView() {
        return ((_attributes & ACTIVITY_CONTENT_VIEW) != 0);
    }

    /**
     * Public setter; MAIN_SHELF, ACTIVITY_PICKER and ACTIVITY_CENTER_VIEW turn this view on, and
     * only ACTIVITY_PICKER_SIMPLE leaves it off.
     */
    public void setShowActivityContentView(boolean showIt) {
        if (showIt) {
            _attributes |= ACTIVITY_CONTENT_VIEW;
        } else {
           _attributes &= ~ACTIVITY_CONTENT_VIEW;
        }
    }
    
    /**
     * MY_ACTIVITIES unless the ACTIVITY_CENTER_VIEW preset chose VIEW_CENTER; the setter is
     * private, so callers cannot change it afterwards.
     */
    public ActivityPanel.DisplayType getDefaultDisplayType() {
        return _defaultDisplayType;
    }

    private void setDefaultDisplayType(ActivityPanel.DisplayType defaultDisplayType) {
        _defaultDisplayType = defaultDisplayType;
    }
    
    public boolean isShowActivitiesHome() {
        return ((_attributes & ACTIVITY_HOME_VIEW) != 0);
    }

    /**
     * Among the presets only MAIN_SHELF ends with this bit set, but callers may still turn it on
     * for any style.
     */
    public void setShowActivitiesHome(boolean showIt) {
        if (showIt) {
            _attributes |= ACTIVITY_HOME_VIEW;
        } else {
           _attributes &= ~ACTIVITY_HOME_VIEW;
        }
    }
}
