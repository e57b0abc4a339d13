/*
 * Attaches a type-ahead popup to an SWT Text field. Typed edits set a search segment and schedule
 * a TypeAheadThread with the text box and this drop-down, while makeNewPopUp filters the
 * candidates given to setSearchBrowseData and renders the matches as an image in a borderless
 * Shell. Arrow keys and the mouse move the selection in the TypeAheadListGenerator; clicks and
 * Enter commit it through checkSelection, which either reruns the search over the directory or
 * writes the choice into the text and starts fireOnSearch, a background Job that hands results to
 * the registered listeners. An optional toolbar menu picks the search adapter, and changes to the
 * shared SearchRetrievalOptions switch to an enabled adapter and reset the hint text. The popup
 * shell is a static field, so opening a popup closes the one held by any other instance.
 */
package com.ibm.openactivities.client.common.search;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.actions.MenuCreator;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.eventmanagers.EventManagerActivitySearch;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.progress.UIJob;

/**
 * The constructor registers each instance as a property listener on its options, and the text box
 * dispose listener removes it again.
 */
public class TypeAheadDropDown implements IPropertyChangeListener
{
	/**
	 * The popup Shell containing the match list and suggestion text. Popups
	 * are assumed to be "window" modal. That is, only one drop-down
	 * can have an active popup.
	 */
	private static Shell thePopup=null;
	/**
	 * Generates a match list of the requested size.
	 */
	private TypeAheadListGenerator searchListGenerator=null;

	/**
	 * Listeners notified of search results.
	 */
	private ArrayList listeners=new ArrayList();
	/**
	 * Builds and holds the search-type menu for the toolbar; stays null when the constructor gets
	 * no toolbar.
	 */
	private MenuCreator _menuCreator=null;
	/**
	 * Key of the current adapter in the manager; lookups through
	 * _searchMgr.getAdapter(_adapterType) assume it names a registered adapter.
	 */
	private String _adapterType=null;
	/**
	 * The shared manager instance; adapters are loaded here only when a toolbar is given.
	 */
	private SearchAdapterManager _searchMgr=null;
	/**
	 * Supplies hint text, display text on selection and results; each assignment to _adapterType
	 * in this class is paired with one to this field.
	 */
	private ISearchAdapter _searchAdapter=null;
	/**
	 * Candidates filtered for the popup; replaced wholesale by setSearchBrowseData.
	 */
	private ArrayList _searchBrowseData=new ArrayList();
    /**
     * Set by the key listener and cleared by the modify listener, so only edits that follow a key
     * press start a search; setText calls alone are ignored.
     */
    private boolean keyPressed=false;
	private Text textBox;
	/**
	 * Null when no menu was built; focus loss restores the hint text only when it is set.
	 */
	private ToolBar _toolBar;
	/**
	 * The three popup listeners below are created lazily in createShellListeners and reused on
	 * later popup shells; the key listener is created with the text listeners.
	 */
	private QCPaintListener qcPaintListener;
	private QCMouseClickListener qcMouseClickListener;
	private QCMouseListener qcMouseListener;
	private QCKeyListener qcKeyListener;
	/**
	 * True while the selection is being moved by arrows or the mouse over the popup; the
	 * accessible name then reports the selected item instead of the hint text.
	 */
	private boolean _isTraverse=false;
	/**
	 * The Object specifying how the result list and the selected object need to
	 * react when the click event occurs. This object is not required byt would
	 * be useful to specify behavior.
	 */
	private TypeAheadLabelProvider _provider=null;
	/**
	 * The String being currently searched for. This is the content of the
	 * control after the last ", " separator, or the whole content if there is none.
	 */
	private String _textToSearch=null;
	/**
	 * Shared options; this object listens to them, and their changes drive propertyChange.
	 */
	private SearchRetrievalOptions _options = null;
	/**
	 * Built by filterData from the last search string and handed to the list generator with the
	 * matches.
	 */
	private Pattern _matchPattern=null;
	/**
	 * Left by the most recent fireOnSearch job; checkSelection reads it to decide whether a
	 * committed value counts as selected.
	 */
	private Object[] _searchResultData=null;

	/**
	 * Constructor:
	 * 
	 * @param text
	 *            the control this is placed over
	 * @param adapter
	 *            the search adapter, or null for the default activity search
	 * @param bar
	 *            the tool bar holding the search type menu, or null
	 * @param options
	 *            the search retrieval options
	 */
	public TypeAheadDropDown(Text text,ISearchAdapter adapter,ToolBar bar, SearchRetrievalOptions options)
	{
		// Text listeners are attached first, then the toolbar menu, then the adapter.
		this.textBox = text;
		_options=options;
		_options.addListener(this);
		createTextListeners();
		
		if(bar!=null)
		{
			_toolBar = bar;
			// Runs before initData, so the manager fetched and loaded here is reused by initData,
			// which only fetches the instance while the field is still null.
			addToolBarMenu();
		}
		if(adapter==null)
		{
			initData();
		}
		else
		{
			initData(adapter);
		}
		
		// The hint text is only put into the box when there is a toolbar menu.
		if(bar!=null&&_adapterType!=null)
		{
			String label=_searchMgr.getAdapter(_adapterType).getLabel(_options);
			String infoText = _searchMgr.getAdapter(_adapterType).
								getInfoText(label);
			text.setText(infoText);
		}
	}

	private void createTextListeners()
	{
		qcKeyListener=new QCKeyListener();
		// The listener attached to the text box is a separate instance from qcKeyListener, which
		// is added to popup shells; both read and write the same outer fields.
		textBox.addKeyListener(new QCKeyListener());
		textBox.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e)
			{
				
				// If the box still starts with the hint text, it is cleared on focus so typing
				// starts from empty.
				String infoTxt = ActivityshelfPlugin.getResourceString(
											 "str.ae.client.quickfind.info.textfield", ""); 
				if(textBox.getText().startsWith(infoTxt))
				{
					textBox.setText("");			
				}
			}

			public void focusLost(FocusEvent e)
			{
				// Losing focus closes the popup and, with a toolbar, replaces whatever was typed
				// with the adapter's hint text.
				closePopUp();
				if(_toolBar!=null&&_adapterType!=null)
				{
					String label = _searchMgr.getAdapter(_adapterType).
											getLabel(_options);
					String infoText = _searchMgr.getAdapter(_adapterType).
											getInfoText(label);
									
					textBox.setText(infoText);
				}
			}
		});
		
		textBox.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				closePopUp();
				
				if(getSelectabilityProvider()!=null)
				{
					getSelectabilityProvider().dispose();
				}
				
				_options.removeListener(TypeAheadDropDown.this);
			}
		});
		
		textBox.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent modifyEvent)
			{
				Text txt=(Text)modifyEvent.widget;
				String text=txt.getText();

				// The search segment is the text after the last "," and one following space, or the whole text. Example:
				// "ann, bo" has its last comma at 3, so the segment starts at 5 and is "bo".
				// "ann," (5 > 4) and a leading comma both keep the whole text, and "ann, " gives
				// "".
				int i = text.lastIndexOf(",");
				if(i == 0 || i == -1 || (i + 2) > text.length())
				{
					_textToSearch = text;	
				}
				else
				{	
					// With no space after the comma only the comma is skipped, so "ann,bo" also
					// gives "bo".
					_textToSearch = text.startsWith(" ", i + 1) ? text.substring(i + 2) : text.substring(i + 1);
				}
				
				// Programmatic changes such as hint resets also fire this listener; without a
				// preceding key press the segment is updated but no search runs.
				if(keyPressed==false)
				{
					return;
				}
				
				// An empty box or a single backslash closes the popup instead of searching.
				if(text.equals("") || text.equals("\\"))
				{
					if(thePopup != null)
					{
						// Outside linux the popup gets focus before closing; with no popup the
						// text box takes focus.
						if(!Platform.getOS().equals("linux"))
						{					
							thePopup.setFocus();
						}
					}
					else
					{
						textBox.setFocus();
					}
					
					closePopUp();					
				}
				else
				{	
					// Every typed search turns directory search off; only choosing the
					// directory-search item in checkSelection turns it on.
					_options.setSearchDirectoy(false);
					String label = _searchMgr.getAdapter(_adapterType).
										getLabel(_options);
					String infoText = _searchMgr.getAdapter(_adapterType).
										getInfoText(label);
					// The hint text itself is never searched for.
					if(text != null && !text.equals(infoText))
					{
						TypeAheadThread th = new TypeAheadThread(txt,TypeAheadDropDown.this);
						th.schedule();
					}
				}
		        // Cleared so the next modify event without a key press is ignored.
		        keyPressed=false;
		    }
		});
		
		textBox.addTraverseListener(new TraverseListener(){

			public void keyTraversed(TraverseEvent e)
			{
				// Only up and down arrows are handled; other traversal keys pass through
				// unchanged.
				if( e.keyCode != SWT.ARROW_DOWN && e.keyCode != SWT.ARROW_UP )
					return;
				
			
				// Set even without a popup, so the next accessible name query may take the list
				// branch if a generator exists.
				_isTraverse = true;
				if( thePopup != null  && searchListGenerator != null )
				{
						
						int currentSelection = searchListGenerator.getImageSelection();
						// Moves the highlight one row; any clamping at the ends is up to
						// setSelection.
						int update = (e.keyCode == SWT.ARROW_DOWN) ? 1 : -1;
						searchListGenerator.setSelection( currentSelection + update );
						thePopup.redraw();
						
						// Focus briefly goes to the popup outside linux, then always returns to
						// the text box so typing continues.
						if(!Platform.getOS().equals("linux"))
						{
							thePopup.setFocus();
						}					
						
						textBox.setFocus();						
				}
			
				// With TRAVERSE_NONE the arrow key causes no focus traversal away from the text
				// box.
				e.detail = SWT.TRAVERSE_NONE;
				e.doit = true;
				
				
			}
		
		});
		textBox.getAccessible().addAccessibleListener( new AccessibleAdapter(){

			public void getName(AccessibleEvent lEvent)
			{
				if( _isTraverse && searchListGenerator != null )
				{
					String item = (String)searchListGenerator.getCurrentlySelectedItem();
					// The selection index is zero-based, so the second of five rows is announced
					// as "2" and "5" with its text.
					lEvent.result = ActivityshelfPlugin.getResourceString( 
											"str.ae.client.quickfind.typeahead.text",
											String.valueOf( searchListGenerator.getImageSelection()+1 ),
											String.valueOf( searchListGenerator.getLength() ), 
											item );
					// Reset so the following query reports the hint text again.
					_isTraverse = false;
				}
				else
				{
					lEvent.result = 
							_searchAdapter.getInfoText( 
							_searchAdapter.getLabel( _options ) );
				}
				
			}
			
		});
	}

	private void addToolBarMenu()
	{	
		// Adapters are loaded only the first time a manager is fetched here.
		if(_searchMgr==null){
			_searchMgr = SearchAdapterManager.getInstance();
			_searchMgr.loadAdapters();			
		}
		
		final List typeList=_searchMgr.getAdapterTypes();
		_searchMgr.getAdapterLabels();
		
		_menuCreator = new MenuCreator(_toolBar);
		// Makes the check items act as a radio group: all are cleared, the clicked one is checked,
		// its adapter becomes current, and its hint is shown only if enabled.
		SelectionAdapter browse = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				if(e.getSource() instanceof MenuItem)
				{
					MenuItem item=(MenuItem)e.getSource();
					MenuItem[] items = _menuCreator.getMenu().getItems();
					if(items!=null)
					for(int i=0;i<items.length;i++)
					{
						items[i].setSelection(false);
					}
					
					item.setSelection(true);

					_adapterType = (String) item.getData("type");
					_searchAdapter = _searchMgr.getAdapter(_adapterType);
						
					if(_searchAdapter.isEnabled(_options))
					{
						textBox.setText( _searchAdapter.getInfoText(item.getText()) );
					}	
				}
				// Focus moves to the toolbar after any menu selection.
				_toolBar.setFocus();
			}
		};
		
		final Menu menu = _menuCreator.getMenu();	
		menu.addMenuListener(new MenuListener(){
			public void menuHidden(MenuEvent e)
			{	
			}
			
			// The menu is rebuilt on every opening so it reflects the adapters enabled for the
			// current options.
			public void menuShown(MenuEvent e)
			{	
				MenuItem[] items = menu.getItems();
				if(items!=null){
					for(int i=items.length-1;i>=0;i--){
						items[i].dispose();
					}
				}
				
				int total=_searchMgr.getAdapterTotal();
				
				for(int i=0;i<total;i++)
				{
					String type = (String)typeList.get(i);
					
					if(_searchMgr.getAdapter(type).isEnabled(_options))
					{
						String label = _searchMgr.getAdapter(type).getLabel(_options);
						MenuItem item = _menuCreator.addMenuItem(label, null, browse, SWT.CHECK);
						item.setData("type", type);

						// Greyed-out adapters are listed but disabled and unchecked; the current
						// adapter is checked otherwise.
						if(_searchMgr.getAdapter(type).isGreyedOut(_options))
						{
							item.setEnabled(false);
							item.setSelection(false);
						}
						else if(type.equals(_adapterType))
						{							
							item.setSelection(true);
						}
					}
				}
				
				// If no item is checked, the scan reaches the last item and makes it current; with
				// three unchecked items the third is checked. The scan stops at the first checked
				// item.
				items = menu.getItems();
				if(items!=null)
				{
					for(int i=0;i<items.length;i++)
					{
						if(!items[i].getSelection())
						{
							if(i==items.length-1)
							{
								items[i].setSelection(true);
								_adapterType = (String)items[i].getData("type");
								_searchAdapter = _searchMgr.getAdapter(_adapterType);
							}
						}
						else
						{
							break;
						}
					}
				}
			}
		});
		
		// Requires the toolbar to have at least one item; selecting it positions and shows the
		// menu.
		_toolBar.getItem(0).addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent arg0) {
				Menu m = _menuCreator.getMenu();
				_menuCreator.setMenuLocation();
				m.setVisible(true);				
			}
		});
	}

	private void initData()
	{
		if(_searchMgr==null)
		{
			_searchMgr = SearchAdapterManager.getInstance();
		}
		
		// Without an adapter argument the activity search adapter is used.
		_adapterType   = "search/activity";
		_searchAdapter = _searchMgr.getAdapter(_adapterType);
	}
	private void initData(ISearchAdapter adapter)
	{
		if(_searchMgr==null)
		{
			_searchMgr = SearchAdapterManager.getInstance();
		}
	
		_searchAdapter = adapter;
		// The adapter's own type becomes the key used for later lookups.
		_adapterType   = adapter.getType();		
	}
	/**
	 * Set Search target data
	 * 
	 * @param data
	 */
	public void setSearchBrowseData(Object[] data)
	{
		// Clearing happens before the null check, so passing null leaves no candidates and later
		// popups close instead of opening.
		if(!_searchBrowseData.isEmpty())
		{
			_searchBrowseData.clear();
		}
		
		if(data==null)
		{
			return;
		}
		
		// A fresh list is filled with the given elements in order.
		_searchBrowseData=new ArrayList();
		for(int i=0;i<data.length;i++){
			_searchBrowseData.add(data[i]);
		}
	}

	/**
	 * Returns the data being inspected, or null if there is none.
	 */
	private List getData(){
		
		// Returns null for an empty list so makeNewPopUp treats it like no data.
		if(_searchBrowseData ==null||_searchBrowseData.size()==0)
		{
			return null;
		}
		return _searchBrowseData;
	}

	/**
	 * Closes the popup if there is one.
	 */
	private void closePopUp(){
		closePopUp(true);
	}

	/**
	 * Closes the popup if there is one.
	 * 
	 * @param dispose
	 *            set to true to close the popup, otherwise nothing is done
	 */
	private void closePopUp(boolean dispose)
	{	
		// With false nothing is closed or disposed.
		if(dispose == false)
			return;
		
		// The static shell may belong to another instance; both references are nulled so listeners
		// and later calls see no popup.
		if(thePopup != null&&!thePopup.isDisposed())
		{
			thePopup.close();
			thePopup = null;	
		}
		
		if(searchListGenerator != null)
		{
			searchListGenerator.dispose();
			searchListGenerator = null;	
		}
	}

	/**
	 * Attaches the popup listeners to the shell.
	 */
	private void createShellListeners(Shell shell)
	{
		// Listeners are created once and added to every new popup shell.
		if(qcPaintListener==null)
		{
			qcPaintListener = new QCPaintListener();
		}
		if(qcMouseClickListener==null)
		{
			qcMouseClickListener = new QCMouseClickListener();
		}
		if(qcMouseListener==null)
		{
			qcMouseListener = new QCMouseListener();
		}
		
		shell.addMouseTrackListener(qcMouseListener);
		shell.addPaintListener(qcPaintListener);
		shell.addMouseListener(qcMouseClickListener);
		shell.addMouseMoveListener(qcMouseListener);	
		shell.addKeyListener(qcKeyListener);

		// On popup focus loss the traverse flag records whether a popup still exists, and the
		// mouse listener field is cleared so the next popup gets a new one.
		shell.addFocusListener(new FocusAdapter(){
			public void focusLost(FocusEvent e)
			{		
				if(thePopup == null)
				{
					_isTraverse=false;
				}
				else
				{
					_isTraverse=true;
				}
				
				qcMouseListener=null;
			}
		});		
	}	
	
	protected class QCMouseListener extends MouseTrackAdapter implements MouseMoveListener
	{
		boolean mouseOverPopup=false;
		public void mouseMove(MouseEvent e)
		{

			if (searchListGenerator != null && thePopup != null)
		    {	
		    	// Maps the pointer to a row by block height; with rows 20 high, y=45 gives row 2,
		    	// the third row. It redraws only when the row changes.
		    	int rows = e.y / searchListGenerator.getBlockHeight();
				if (searchListGenerator.getImageSelection() != rows)
				{
					searchListGenerator.setSelection(rows);
					thePopup.redraw();
				}
				
			}
		}

		public void mouseEnter(MouseEvent e)
		{
			mouseOverPopup=true;
			_isTraverse=true;
		}

		public void mouseExit(MouseEvent e)
		{
			mouseOverPopup=false;
			_isTraverse=false;
		}
	}
	
	protected class QCPaintListener implements PaintListener
	{
		public void paintControl(PaintEvent e)
		{	

			// The "none found" popup has no generator, and a disposed image cannot be drawn; both
			// get a one-pixel black border instead.
			if(searchListGenerator==null||searchListGenerator.getImage().isDisposed())
			{	
				Shell shell=(Shell)e.getSource();
				GC gc=e.gc;
				gc.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_BLACK));
				Rectangle r=shell.getBounds();
				// Width and height minus one keep the right and bottom edges inside the shell; a
				// 200-wide shell draws to x=199.
				gc.drawRectangle(0, 0, r.width - 1, r.height - 1);
			}else{			 
			    e.gc.drawImage(searchListGenerator.getImage(), 0, 0);
			}
		}
	}

	protected class QCMouseClickListener extends MouseAdapter
	{
		public void mouseUp(MouseEvent e){
			//Selects the currently selected item if there is one
			if(searchListGenerator!=null)
			{
				// Button values go straight to checkSelection; the popup closes only when it
				// reports a completed selection.
				if(checkSelection(e.button,searchListGenerator.getCurrentlySelectedItem()))
				{
					closePopUp();
				}
			}
		}
	}

	protected class QCKeyListener extends KeyAdapter
	{
		public void keyPressed(KeyEvent e)
		{
			// Marks the next modify event as typed so it starts a search.
			keyPressed=true;
			
			if(TypeAheadDropDown.this.textBox.isFocusControl()){
				String infoTxt = ActivityshelfPlugin.getResourceString(
											 "str.ae.client.quickfind.info.textfield", ""); 
				if(TypeAheadDropDown.this.textBox.getText().startsWith(infoTxt)){
					TypeAheadDropDown.this.textBox.setText("");			
				}
			}
			// Any key except up or down ends arrow navigation for accessibility.
			if( e.keyCode != SWT.ARROW_DOWN && e.keyCode != SWT.ARROW_UP ){
				_isTraverse = false;
			}
			
			if (e.character == SWT.CR)
			{
				// Enter is cancelled here and handled on release.
				e.doit = false;
			}
			
			if(e.character ==SWT.ESC)
			{
				/*
				 * Handle escapes
				 */
				closePopUp();
				
				return;
		    }
		}

		public void keyReleased(KeyEvent e)
		{
			
			if(e.character ==SWT.CR)
			{
				// Enter with an empty search segment does nothing.
				if(_textToSearch==null||_textToSearch.equals(""))
				{
					return;
				}
				/*
				 * Handle carraige return
				 */
				if (searchListGenerator != null)
				{
					// With a popup, Enter commits the highlighted item as a left click.
					checkSelection(1,searchListGenerator.getCurrentlySelectedItem());
				}else{
					// Without a popup, the whole text is searched directly only when the adapter
					// produces no display text for it.
					String display=_searchAdapter.displayTextOnSelection(textBox.getText(), (String)textBox.getData());
					if(display==null)
					{
						fireOnSearch(textBox.getText());
					}
				}
		    }
		}
	}

	/**
	 * Determines if a popup should occur and generates/repaints one if needed
	 * 
	 * @param s
	 *            the initial search string
	 */
	public void makeNewPopUp(String s,Text text)
	{
		
		// Nothing is shown for an empty box or when the box no longer has focus.
		if(text.getText().equals(""))
		{
			closePopUp();
			return;
		}
		
		if(!textBox.isFocusControl())
		{
			closePopUp();
			return;
		}	
		
		/*
		 * Close any popup already being displayed before building a new one
		 */
		if (thePopup != null)
		{
			closePopUp();
		}

		//Make the popup based on what we want
		Rectangle rect=null;
		// A search string builds the match list; null, which fireOnSearch passes when results are
		// empty, builds the "none found" label popup.
		if(s!=null){

			if (getData() == null)
				{
					closePopUp();
					return;
				}
					
				Object[] matches =
					filterData(s, getData().toArray());

				// With no matches the method returns with no popup, since any earlier one was
				// already closed.
				if (matches.length < 1)
				{
					return;
				}
				
				searchListGenerator =new TypeAheadListGenerator(matches,getSelectabilityProvider(),_matchPattern, 0, getMaxListSize(),
					FontHelper.getFont(FontHelper.NO_STYLE + FontHelper.FONT_SIZE_LARGE),
					FontHelper.getFont(FontHelper.FONT_STYLE_BOLD + FontHelper.FONT_SIZE_LARGE),
					getBackgroundColor(),
					getSecondaryTextColor(),
					getBorderColor(),
					getHighLightColor(),
					textBox.getDisplay()				
					);
			
				searchListGenerator.setIcon(null);
				// A trimless, on-top child of the text box's shell that does not take focus when
				// shown.
				thePopup=new Shell(textBox.getShell(),SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS);
				createShellListeners(thePopup);
				 
				//Set the location and size of the popup
				rect=searchListGenerator.getImage().getBounds();
		}
		else{
			 	
				thePopup=new Shell(textBox.getShell(),SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS);				
				RowLayout rowlayout = new RowLayout();

				rowlayout.marginHeight=0;
				rowlayout.marginWidth=0;
				thePopup.setLayout(rowlayout);
				thePopup.setBackground(getHighLightColor());

				thePopup.addPaintListener(new QCPaintListener());
				Label label = new Label(thePopup, SWT.FLAT);
				String labelText = "";
				
				if(_options.getExpandedActivityId()== null)
				{
					labelText = ActivityshelfPlugin.getResourceString(
											"str.ae.client.quickfind.label.activity");
				}
				else
				{
					labelText = ActivityshelfPlugin.getResourceString(
											"str.ae.client.quickfind.label.entry");
				}
				label.setText(
						ActivityshelfPlugin.getResourceString("str.ae.client.qf.nonefound", labelText.toLowerCase()) 
						);
				
				label.setBackground(getHighLightColor());
	
				createShellListeners(thePopup);					
				// The label popup is as wide as the text box and as tall as its computed preferred
				// size.
				rect=new Rectangle(0,0,this.textBox.getSize().x,thePopup.computeSize (SWT.DEFAULT, SWT.DEFAULT).y);
		}
		
		/* Negotiate the location and size
		*/
	
		Point offsetpos = findPositionOfTextBoxRelativeToShell();
			
		// In right-to-left layout the popup's right edge aligns with the box's; a 300-wide box
		// with a 200-wide popup shifts it 100 pixels.
		if(Utilities.getOrientationStyle(textBox) == SWT.RIGHT_TO_LEFT)
			offsetpos.x += textBox.getBounds().width - rect.width;
		
		// Shell-relative offset becomes display coordinates for choosing the position.
		Point viewpos = textBox.getShell().toDisplay(offsetpos);		
		Point popuppos = calculateOptimumPopUpLocation( 
				new Rectangle(viewpos.x, viewpos.y, textBox.getSize().x, textBox.getSize().y), 
				new Point(rect.width, rect.height));		
		
		// Make the Popup Visible 
		thePopup.setLocation( popuppos  );
		thePopup.setSize(rect.width,rect.height);
		thePopup.setVisible(true);		
		// Marks navigation as active so the accessible name reports the list.
		_isTraverse = true;
		if(!Platform.getOS().equals("linux"))
		{					
			thePopup.setFocus();
		}		
		textBox.setFocus();
	}
	
	public Shell getControl(){
		return thePopup;
	}
	public String getTextToSearch(){
		return _textToSearch;
	}
	public SearchRetrievalOptions getSearchOptions(){
		return _options;
	}
	private Point calculateOptimumPopUpLocation( Rectangle text, Point popupsize )
	{
		
		// The four candidates are below and above the box, each left- or right-aligned, with a
		// one-pixel gap. If the box bottom is at 980 on a 1000-high display and the popup is 200
		// high, the candidates below keep 19 rows visible while those above fit fully, so an upper
		// one is chosen.
		Rectangle totalBounds= textBox.getDisplay().getClientArea();
		//calculate 4 different (x, y) points and find the point where the rectangle intersetcs with
		//the maximum region.
		
		/*
		 * The following is the try out sequence
		 *     --   --
		 *    | 3 | 4
		 *     --   --
		 *     --   --
		 *    | 1 | 2     ===> text box -> text
		 *     --   --
		 *         
		 */
		
		Rectangle[] tryRectangles = new Rectangle[4];
		
		//1
		tryRectangles[0] = new Rectangle( text.x, text.y+text.height+1, popupsize.x, popupsize.y);
		//2	
		tryRectangles[1] = new Rectangle( text.x+text.width-popupsize.x, text.y+text.height+1, popupsize.x, popupsize.y);
		//3
		tryRectangles[2] = new Rectangle( text.x, text.y-1-popupsize.y, popupsize.x, popupsize.y);
		//4
		tryRectangles[3] = new Rectangle( text.x+text.width-popupsize.x, text.y-1-popupsize.y, popupsize.x, popupsize.y);
		
		
		Rectangle bestRect = findRectWithMaximumIntesection(totalBounds, tryRectangles);
		
		return new Point( bestRect.x, bestRect.y );
		
	}
	private int areaOfRectangle(Rectangle rectangle){
		
		return rectangle.height * rectangle.width;
	}
	private Rectangle findRectWithMaximumIntesection (Rectangle totalBounds, Rectangle[] tryRectangles){
		
		// Only a strictly larger visible area replaces the choice, so ties keep the earlier
		// candidate and no overlap at all returns the first.
		int max = 0;
		int posindex = 0;
		
		for(int i = 0; i < tryRectangles.length; i++ ){
		
			Rectangle rect = totalBounds.intersection(tryRectangles[i]);
						
			int areasq = areaOfRectangle(rect);
			if( areasq > max ){
				
				max = areasq;
				posindex = i;
			}	
		}
		
		return tryRectangles[posindex];
	}
	private  Point findPositionOfTextBoxRelativeToShell(){
		
		// Sums locations of the box and each ancestor up to the shell; a box at (5,10) in a
		// composite at (20,30) gives (25,40).
		Point res = new Point(0, 0);
		Control comp = TypeAheadDropDown.this.textBox;
		
		while( ! (comp instanceof Shell) ){
			
			Point pos = comp.getLocation();
			res.x += pos.x;
			res.y += pos.y;
			
			comp = comp.getParent();
		}
		
		return res;
	}

	private boolean checkSelection(int buttonValue,Object value)
	{
		boolean selected=false;
	
		// Unselectable values are never committed, whatever the button.
		selected=getSelectabilityProvider().isSelectable(value);
	
		
		// Only button 1 commits.
		if(selected&&buttonValue == 1)
		{
			String val=(String)value;
		
			// The directory-search item is recognized by comparing against the resource text built
			// from the current segment; it turns directory search on and reruns the search instead
			// of writing text.
			if(val.equals(ActivityshelfPlugin.getResourceString(
							"str.ae.client.qf.searchdirectory", _textToSearch)))
			{											
				_options.setSearchDirectoy(true);
				String label = _searchMgr.getAdapter(_adapterType).
					getLabel(_options);
				String infoText = _searchMgr.getAdapter(_adapterType).
					getInfoText(label);
				
				String curText=textBox.getText();
				if(curText!=null&&!curText.equals(infoText))
				{
					// start search in a separate thread
					TypeAheadThread th = new TypeAheadThread(textBox,this);
					th.schedule();
				}
				
				selected = true;
			}
			else
			{
				// Other values go into the text box, which may also start fireOnSearch.
				setText(val);
								
				String display=_searchAdapter.displayTextOnSelection(val, (String)textBox.getData());
				
				// Counted as selected when the adapter yields display text or the last finished
				// search produced results.
				if(display==null&&(_searchResultData==null||_searchResultData.length==0))
				{
					selected = false;
				}
				else
				{
					selected = true;
				}
			}
		}
		
		// Button 3 never reports a selection.
		if(buttonValue == 3)
		{
			selected = false;
		}
			
		return selected;
	}
	/**
	 * search for the keyword if found return an array of list
	 *
	 * @param s	keyword to search
	 * @param data	array of data to be looked in
	 * 
	 * @return	Object array containing search result
	 */
	private Object[] filterData(String s, Object[] data)
	{
		if(data==null){
			return null;
		}
		
		// Special characters are escaped with a backslash before the whole match so the input is
		// matched literally.
		String updatedString=s.replaceAll(TypeAheadListGenerator.ESCAPE_CHARS, "\\\\$0");
		if(updatedString.indexOf(" ") != -1)
		{
			// Several words become alternatives: "ann bo" gives "(ann)|(bo)", and an entry
			// matching either word is kept.
			String[] array = updatedString.trim().split(" +");
			String outString = "";
			for(int i = 0; i < array.length; i++)
			{
				outString = outString.concat(i == 0 ? "" : "|").concat("(" + array[i]).concat(")");
			}
			
			// COMMENTS makes unescaped whitespace in the pattern ignored; matching is
			// case-insensitive.
			_matchPattern = Pattern.compile(outString,Pattern.CASE_INSENSITIVE |Pattern.COMMENTS);
		}
		else
		{	
			_matchPattern = Pattern.compile(updatedString,Pattern.CASE_INSENSITIVE |Pattern.COMMENTS);
		}
		
		Matcher matcher=null;
		
		List result= new LinkedList();
		
		for (int i = 0; i < data.length; i++)
		{
			// find matches anywhere, so "bo" keeps "Bob Smith".
			matcher=_matchPattern.matcher(getSelectabilityProvider().getMatchingText(data[i]));
			
			if (matcher.find())
			{
				result.add(data[i]);
			}
		}
		
		// Matches keep their order in the candidate list.
		return result.toArray(new Object[0]);
	}
	
	
	
	
	/**
	 * Created on first use; the dispose listener disposes it with the text box.
	 */
	private TypeAheadLabelProvider getSelectabilityProvider(){
		
		if(_provider==null){
			_provider=new TypeAheadLabelProvider();
		}
		
		return _provider;
	}
	
	public ISearchAdapter getAdapter(){
		return _searchAdapter;
	}
	
	/**
	 * Used for the list generator and as the background of the "none found" popup and its label.
	 */
	private Color getHighLightColor()
	{
		int r = 141, g = 170, b = 220, percent = 26;
		
		return  FontHelper.getCustomColor(r,g,b,percent);
	}
	private Color getBackgroundColor()
	{
		int r = 255, g = 255, b = 255, percent = 25;
		
		return  FontHelper.getCustomColor(r,g,b,percent);
	}
	private Color getSecondaryTextColor()
	{
		int r = 167, g = 167, b = 167, percent = 15;
		
		return  FontHelper.getCustomColor(r,g,b,percent);
	}
	private Color getBorderColor()
	{
		int r = 102, g = 102, b = 102, percent = FontHelper.FONT_COLOR_GRAY;
		
		return  FontHelper.getCustomColor(r,g,b,percent);
	}

	private int getMaxListSize(){
		// Returns 0 only when the candidate list is null; otherwise the adapter's type-ahead limit
		// applies.
		if(_searchBrowseData==null){
			return 0;
		}
		
		return _searchAdapter.getMaxTypeaheadLength();
	}
	
	private void setText(String val)
	{
		String result= _searchAdapter.displayTextOnSelection(val, (String)textBox.getData());
		// Without display text, the value replaces the whole box and is searched immediately.
		if( result==null){
			textBox.setText("");
			textBox.append(val);
			fireOnSearch(val);
			
			
		}
		else
		{	
			// With display text, the segment after the last comma is replaced and ", " appended;
			// "ann, bo" with "Bob" gives "ann, Bob, ".
			String toAppend = result + ", ";
			
			String currentText = textBox.getText();
			int i = currentText.lastIndexOf(",");
			// Without an inner comma the box holds just the new entry, for example "Bob, ".
			if(i == 0 || i == -1)
			{
				textBox.setText("");
				
				textBox.append(toAppend);
			}
			else
			{
				String oldText = currentText.substring(0, i + 1) + " ";
				textBox.setText("");
				textBox.append(oldText + toAppend);
			}
		}
	}
	
	public void addActivitySearchListener(EventManagerActivitySearch aListener)
	{
		// The same listener is added at most once.
		if(!listeners.contains(aListener))
		{
			listeners.add(aListener);
		}
	}
	public void removeActivitySearchListener(EventManagerActivitySearch aListener)
	{
		listeners.remove(aListener);
	}
	
	private void fireOnSearch(final String text)
	{
		// Blank text never starts a search.
		if(text==null||text.trim().equals(""))
		{
			return;
		}
		
		new Job("")
		{
			protected IStatus run(IProgressMonitor mon)
			{
				try{
					// Runs off the UI thread.
					_searchResultData=_searchAdapter.getSearchResults(text, _options);
					if(_searchResultData==null||_searchResultData.length==0)
					{
						// Empty results show the "none found" popup on the UI thread; join waits
						// for it before listeners are told.
						UIJob job = new UIJob("")
						{
							public IStatus runInUIThread(IProgressMonitor monitor)
							{
								try{
									makeNewPopUp(null,textBox);
								}
								catch (Throwable e) {
									ActivityshelfPlugin.getLogger().log(Level.SEVERE,"err.generic",e);
								}
								return Status.OK_STATUS;
							}
						};
						job.schedule();
						try{
							job.join();
						}catch (InterruptedException e) {
							ActivityshelfPlugin.getLogger().log(Level.SEVERE,"err.generic",e);
						}
					}
					// Listeners get the results even when empty, with the adapter's title; the
					// event source is the Job.
					String name = _searchAdapter.getResultsTitle(_options);
					Iterator it=listeners.iterator();
					while(it.hasNext())
					{
						EventManagerActivitySearch controller=(EventManagerActivitySearch)it.next();
						controller.onActivitySearch(new AMObjectUIEvent(
								this, null,
								_searchResultData),name);	
					}		
				}catch (Throwable e) {
					// Errors are logged and the job still reports OK.
					ActivityshelfPlugin.getLogger().log(Level.SEVERE,"err.generic",e);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	public void propertyChange(PropertyChangeEvent event)
	{
		// Reacts only when the new value is a DisplayMode.
		if(event.getProperty().equals(SearchRetrievalOptions.PROPERTY_EXPANDEDID))
		{
			if(event.getNewValue() instanceof ActivityPanel.DisplayMode)
			{
				List typeList=_searchMgr.getAdapterTypes();
				// If the current adapter is disabled, the last enabled adapter in type order takes
				// over; with types a, b, c where a and c are enabled and b is current, c is
				// chosen. If none is enabled the current one stays.
				if(!_searchMgr.getAdapter(_adapterType).isEnabled(_options))
				{
					int total=_searchMgr.getAdapterTotal();
					String adapterType=null;
					for(int i=0;i<total;i++)
					{
						String type = (String)typeList.get(i);
						if(_searchMgr.getAdapter(type).isEnabled(_options))
						{
							adapterType=type;
						}
					}
					if(adapterType!=null)
					{
						_adapterType = adapterType;
						_searchAdapter = _searchMgr.getAdapter(_adapterType);
						String label=_searchMgr.getAdapter(_adapterType).getLabel(_options);
						String infoText = _searchMgr.getAdapter(_adapterType).
											getInfoText(label);
						textBox.setText(infoText);
					}
					return;
				}
				
				// When the adapter is still enabled, only its hint text is refreshed.
				if(_adapterType!=null)
				{
					String label=_searchMgr.getAdapter(_adapterType).getLabel(_options);
					String infoText = _searchMgr.getAdapter(_adapterType).
										getInfoText(label);
					textBox.setText(infoText);
				}
			}
		}
		else if(event.getProperty().equals(SearchRetrievalOptions.PROPERTY_VIEW_CHANGED))
		{
			String oldexpid = (String)event.getOldValue();
			String newexpid = (String)event.getNewValue();				
			// Handled only when a new non-null id differs from the old one; the steps then match
			// the branch above.
			if(newexpid != null && ! newexpid.equals(oldexpid)){
				
				List typeList=_searchMgr.getAdapterTypes();
				if(!_searchMgr.getAdapter(_adapterType).isEnabled(_options))
				{
					int total=_searchMgr.getAdapterTotal();
					String adapterType=null;
					for(int i=0;i<total;i++)
					{
						String type = (String)typeList.get(i);
						if(_searchMgr.getAdapter(type).isEnabled(_options))
						{
							adapterType=type;
						}
					}
					if(adapterType!=null)
					{
						_adapterType = adapterType;
						_searchAdapter = _searchMgr.getAdapter(_adapterType);
						String label=_searchMgr.getAdapter(_adapterType).getLabel(_options);
						String infoText = _searchMgr.getAdapter(_adapterType).
											getInfoText(label);
						textBox.setText(infoText);
					}
					return;
				}
				
				if(_adapterType!=null)
				{
					String label=_searchMgr.getAdapter(_adapterType).getLabel(_options);
					String infoText = _searchMgr.getAdapter(_adapterType).
										getInfoText(label);
					textBox.setText(infoText);
				}
			}
		}
	}
}
