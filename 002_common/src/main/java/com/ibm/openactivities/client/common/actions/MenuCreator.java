package com.ibm.openactivities.client.common.actions;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The <code>MenuCreator</code> helper class provide method for creating
 * menu dynamically, a menu creator is normally associated to a {@link org.eclipse.jface.action.Action}
 * Instances of this element are returned from the {@link org.eclipse.jface.action.IAction#getMenuCreator()}. 
 * <p></p>
 */
public class MenuCreator implements IMenuCreator, DisposeListener
{

    /**
     * Created eagerly by the Control and Menu constructors, or lazily by getMenu. Every
     * addMenuItem call adds to this menu, so it must exist before items are added.
     */
    private Menu _menu = null;
    /**
     * Records whether fillMenu has run for the current _menu. It is reset whenever a disposed menu
     * is replaced, so items are added once per menu instance.
     */
    private boolean _menuFilled = false;
    /**
     * Set only by the Control constructor. setMenuLocation() and setMenuLocation(Point) map
     * coordinates from it.
     */
    private Control _parent = null;
    
    /**
     * Main constructor
     */
    public MenuCreator ()
    {
        super ();
    }
    
    /**
     * Constructor assigning the parent control
     * 
     * @param control the parent control
     */
    public MenuCreator (Control control)
    {
        super ();
        // The menu is bound to the control, and the dispose listener disposes the menu along with
        // it.
        _menu = new Menu (control);
        control.addDisposeListener(this);
        _parent = control;
        
    }
    
    /**
     * Construct a menu as a Child of a menu
     * 
     * @param menu the parent menu
     */
    public MenuCreator (Menu menu)
    {
        super ();
        // No dispose listener is registered and _parent stays null for a menu built under another
        // menu.
        _menu = new Menu (menu);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuCreator#dispose()
     */
    public void dispose ()
    {
        // The reference is kept after disposal, so a later getMenu call sees isDisposed and builds
        // a fresh menu.
        if (_menu != null)
        {
            _menu.dispose ();
        }

    }

    /**
     * @return the menu of this creator
     */
    public Menu getMenu ()
    {
        return _menu;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Control)
     */
    public Menu getMenu (Control control)
    {
        // A replacement menu takes the control passed here as its parent, not the one given to the
        // constructor, and it is filled exactly once.
        if (_menu == null || _menu.isDisposed ())
        {
            _menu = new Menu (control);
            _menuFilled = false;
        }

        if (!_menuFilled)
        {
            fillMenu (_menu);
            _menuFilled = true;
        }

        return _menu;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Menu)
     */
    public Menu getMenu (Menu menu)
    {
        // Same rule as getMenu(Control), but the replacement is created as a drop-down of the
        // given menu.
        if (_menu == null || _menu.isDisposed ())
        {
            _menu = new Menu (menu);
            _menuFilled = false;
        }
        
        if (!_menuFilled)
        {
            fillMenu (_menu);
            _menuFilled = true;
        }

        return _menu;        
    }
    
    /**
     * Add a menu Separator to the menu 
     * @return a {@link MenuItem} with the attribute of the separator
     */
    public MenuItem addMenuSeparator()
    {
       // Separators get no text, image, listener or data.
       return addMenuItem(null, null, null, SWT.SEPARATOR);
    }

    /**
     * Add a menu Separator to the menu 
     * 
     * @param index Specifies the zero-relative index of the receiver in its parent
     * 
     * @return a {@link MenuItem} with the attribute of the separator
     */
    public MenuItem addMenuSeparator(int index)
    {
       return addMenuItem(null, null, null, SWT.SEPARATOR, index);
    }

    /**
     * Add a menu item to the menu
     * 
     * @param labelText The menu text, if null not specified
     * @param image the image if null not specified
     * @param listener a selection listener, if null not specified
     * @param style style defined as one of <code>SWT.CHECK</code>, <code>SWT.CASCADE</code>,
     * <code>SWT.RADIO</code>, <code>SWT.PUSH</code>, or <code>SWT.SEPARATOR</code>
     * 
     * @return a {@link MenuItem} with the attribute of the item
     */
    public MenuItem addMenuItem (
        String labelText,
        Image image, SelectionListener listener,
        int style)
    {
    	// A literal null cannot be an int, so this resolves to the Object data overload and
    	// appends at the end.
    	return addMenuItem(labelText, image, listener, style, null); 
    }

    /**
     * Add a menu item to the menu
     * 
     * @param labelText The menu text, if null not specified
     * @param image the image if null not specified
     * @param listener a selection listener, if null not specified
     * @param style style defined as one of <code>SWT.CHECK</code>, <code>SWT.CASCADE</code>,
     * <code>SWT.RADIO</code>, <code>SWT.PUSH</code>, or <code>SWT.SEPARATOR</code>
     * @param index Specifies the zero-relative index of the receiver in its parent
     * 
     * @return a {@link MenuItem} with the attribute of the item
     */
    public MenuItem addMenuItem (
        String labelText,
        Image image, 
        SelectionListener listener,
        int style,
        int index)
    {
    	// Here null goes to the data parameter and index to the positional overload.
    	return addMenuItem(labelText, image, listener, style, null, index); 
    }
    
    /**
     * Add a menu item to the menu
     * 
     * @param text The menu text, if null not specified
     * @param image the image if null not specified
     * @param listener a selection listener, if null not specified
     * @param style style defined as one of <code>SWT.CHECK</code>, <code>SWT.CASCADE</code>,
     * <code>SWT.RADIO</code>, <code>SWT.PUSH</code>, or <code>SWT.SEPARATOR</code>
     * @param data the data to add on the menu
     * 
     * @return a {@link MenuItem} with the attribute of the item
     */
    public MenuItem addMenuItem (
        String text,
        Image image, 
        SelectionListener listener,
        int style,
        Object data)
    {
        // Appends at the end of _menu. With only the no-argument constructor, _menu is null until
        // getMenu has run.
        MenuItem item = new MenuItem (_menu, style);
        
        if (text != null)
        {
            item.setText (text);
        }
        
        if (image != null)
        {
            item.setImage (image);
        }

        if (listener != null)
        {
            item.addSelectionListener (listener);
        }

        if (data != null)
        {
	        // This sets the widget's unkeyed data, which is separate from keyed values such as
	        // setData("id", ...) used by the subclasses.
	        item.setData(data);
        }

        return item;
    }

    /**
     * Add a menu item to the menu
     * 
     * @param text The menu text, if null not specified
     * @param image the image if null not specified
     * @param listener a selection listener, if null not specified
     * @param style style defined as one of <code>SWT.CHECK</code>, <code>SWT.CASCADE</code>,
     * <code>SWT.RADIO</code>, <code>SWT.PUSH</code>, or <code>SWT.SEPARATOR</code>
     * @param data the data to add on the menu
     * @param index Specifies the zero-relative index of the receiver in its parent
     * 
     * @return a {@link MenuItem} with the attribute of the item
     */
    public MenuItem addMenuItem (
        String text,
        Image image, 
        SelectionListener listener,
        int style,
        Object data,
        int index)
    {
        // The index is zero-relative and must lie between 0 and the current item count inclusive,
        // or SWT rejects it with an IllegalArgumentException.
        MenuItem item = new MenuItem (_menu, style, index);
        
        if (text != null)
        {
            item.setText (text);
        }
        
        if (image != null)
        {
            item.setImage (image);
        }

        if (listener != null)
        {
            item.addSelectionListener (listener);
        }

        if (data != null)
        {
	        item.setData(data);
        }

        return item;
    }

    /**
     * Fill the menu, this method is implemented by the child class
     * to add the dynamic item to the menu
     * 
     * @param menu the menu to fill
     */
    protected void fillMenu (
        Menu menu)
    {
    }

    /**
     * This method positions the menu below the given control
     * 
     */
    public void setMenuLocation (Control control)
    {
        // Bottom-left corner of the control in its own coordinates, e.g. (0, 24) for a
        // 24-pixel-high control, which map then converts to display coordinates.
        Point point = new Point (0, 0 + control.getSize ().y);
        point = Display.getCurrent ().map (control, null, point);               
        _menu.setLocation (point);
        
    }
    
    /**
     * This method position the menu relative to the parent 
     * 
     */
    public void setMenuLocation ()
    {
        setMenuLocation(_parent);
    }
    
    /**
     * This method positions the menu at the given point relative to the parent
     * 
     */
    public void setMenuLocation(Point point)
    {
        point = new Point (point.x, point.y);                
        // The point is taken relative to _parent and converted to the display coordinates that
        // Menu.setLocation expects.
        point = Display.getCurrent ().map (_parent, null, point);               
        _menu.setLocation (point);
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.DisposeListener#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
     */
    public void widgetDisposed (DisposeEvent e)
    {
        // Fired when the parent control from the Control constructor is disposed, so the menu goes
        // with it.
        if (_menu != null)
        {
            _menu.dispose ();
        }
        
    }

}
