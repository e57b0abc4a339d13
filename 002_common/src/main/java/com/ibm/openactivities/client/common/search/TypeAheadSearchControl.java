/*
 * Builds the text field used for type-ahead search and attaches a TypeAheadDropDown to it, which
 * drives the suggestions popup. One constructor creates a bare text box that carries a search type
 * and an adapter; the other wraps a bordered text box and a flat browse tool bar in a two-column
 * composite and adds Ctrl+V and Ctrl+C handling. The remaining methods forward search listeners to
 * the drop-down and apply enablement, background and visibility to the created widgets.
 */
package com.ibm.openactivities.client.common.search;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.eventmanagers.EventManagerActivitySearch;
import com.ibm.openactivities.client.common.util.Utilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class TypeAheadSearchControl
{
	
	private Text _textBox = null;
	private SearchRetrievalOptions _options = null;
	private ToolBar _bar = null;
	private Composite searchComposite = null;
	private TypeAheadDropDown _typeAheadDropDown;
	
	public TypeAheadSearchControl( Composite parent, int style, ISearchAdapter adapter, String searchType ) {
		_textBox = new Text(parent, style);
	    // The search type is stored as the widget's data; TypeAheadThread reads it back with
	    // getData and passes it to the search options as the result type.
	    _textBox.setData(searchType);
		_options = new SearchRetrievalOptions();
		// This form creates no tool bar or composite, so setEnabled and setBackground, which use
		// them, are meant for the other constructor.
		_typeAheadDropDown = new TypeAheadDropDown( _textBox, adapter, null/*bar*/, _options );
	}
	
	/**
	 * The drop-down here gets no search adapter but does get the browse tool bar, and the caller's
	 * options object is shared with it.
	 */
	public TypeAheadSearchControl( Composite parent, SearchRetrievalOptions options ) {
		_options = options;
		searchComposite = new Composite( parent , SWT.NONE );
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 2;
		gl.marginWidth = gl.marginHeight = 2;
		searchComposite.setLayout(gl);
		searchComposite.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ));
		
		_bar = new ToolBar( searchComposite, SWT.FLAT );
		_bar.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				e.result = ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.tooltip"); //$NON-NLS-1$
			}
		});

		// Add the browse button
		ToolItem item = new ToolItem( _bar, SWT.PUSH);
		item.setToolTipText( ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.tooltip")); //$NON-NLS-1$
		item.setImage(ActivityshelfPlugin.getImage("image.browse")); //$NON-NLS-1$
		item.setDisabledImage( ActivityshelfPlugin.getImage("image.browse.disabled")); //$NON-NLS-1$
		
		// In right-to-left orientation the browse images are swapped for mirrored versions,
		// replacing those set just above.
		if (Utilities.getOrientationStyle(_bar) == SWT.RIGHT_TO_LEFT) {
			item.setImage(ActivityshelfPlugin.getImage("image.browseRTL")); //$NON-NLS-1$
			item.setDisabledImage(ActivityshelfPlugin.getImage("image.browseRTL.disabled")); //$NON-NLS-1$
		}
		_textBox = new Text( searchComposite, SWT.BORDER );
		_textBox.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ));
		
		_textBox.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// The modifier mask must equal CONTROL exactly, so a combination such as
				// Ctrl+Shift+V does not trigger the paste here.
				if (e.stateMask == SWT.CONTROL && (e.keyCode == 118 || e.keyCode == 86)) { //v or V
					// CONTROL + V
					((Text)e.getSource()).paste();
				}
				if (e.stateMask == SWT.CONTROL && (e.keyCode == 99 || e.keyCode == 67)) { //c or C
					// CONTROL + C
					((Text)e.getSource()).copy();
				}
			}
		});
		
		// Created after the text box and tool bar exist, since the drop-down receives both.
		_typeAheadDropDown = new TypeAheadDropDown( _textBox, null, _bar, _options );
		
		_bar.pack();
		searchComposite.pack();
		// Packing the bar before the composite lets the composite size itself around the bar's
		// final size.
		searchComposite.layout();
	}
	
	public void addSearchListener(EventManagerActivitySearch eventManager){
		if(_typeAheadDropDown != null){
			_typeAheadDropDown.addActivitySearchListener(eventManager);
		}
	}
	
	public void removeSearchListener(EventManagerActivitySearch eventManager){
		if(_typeAheadDropDown != null){
			_typeAheadDropDown.removeActivitySearchListener(eventManager);
		}
	}
	
	
	public Text getControl() {
		return _textBox;
	}
	
	public ToolBar getBrowseControl() {
		return _bar;
	}
	
	
	/**
	 * Reports the popup as open whenever the drop-down currently holds a control.
	 */
	public boolean isDropDownOpen(){
		if ( _typeAheadDropDown.getControl() != null )
			return true;
		
		return false;
	}
	
	public TypeAheadDropDown getDropDown(){
		return _typeAheadDropDown;
	}
	
	public void  setEnabled(boolean state){
		_textBox.setEnabled(state);
		_bar.setEnabled(state);
	}
	
	public void setBackground(Color color) {
		searchComposite.setBackground(color);
		_bar.setBackground(color);
	}
	
	public void setVisible(boolean visible) {
		
		_textBox.setVisible( visible );
		// The parent is redrawn so the area the text box leaves behind when hidden is repainted.
		_textBox.getParent().redraw();
	}
}
