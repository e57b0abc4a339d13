package com.ibm.openactivities.client.common.ui;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.progress.UIJob;

/*
 * Virtual Table is Virtual Table Viewer without a model. It creates and
 * populates only the rows around the visible part of the viewport; the rows
 * above and below that range are replaced by spacer composites sized by the
 * average row height.
 * 
 * NOTE: The parent of Virtual Table should be a ScrolledComposite, since it
 * relies on ScrolledComposite's Vertical Bar
 * 
 * The visible range is recomputed after scrolling (but not while dragging the
 * scroll bar) and after the parent is resized. Rows whose population fails
 * are kept as deferred and can be populated again later.
 */
public abstract class VirtualTable extends Composite
{
	// tables with fewer rows than this constant are populated entirely,
	// without virtualization
	private static final int MIN_COMPOSITES = 25;

	private Composite topComposite;
	private Composite bottomComposite;
	
	private final Composite[] rows;
	private int averageHeightOfRow;
	private final int numberOfRows;
	
	private Set deferredRows = new HashSet();
	
	private UIJob refreshJob = new UIJob("")
	{
		@Override
		public IStatus runInUIThread(IProgressMonitor monitor)
		{
			if (!isDisposed())
			{
				recomputeRowsToShow();
			}
			return Status.OK_STATUS;
		}		
	};

	// !! call populate rows deferedly -> it should be wrapped into UIJob
	private final UIJob deferredRowsRepopulationJob = new UIJob("")
	{
		@Override
		public IStatus runInUIThread(IProgressMonitor monitor)
		{
			if (!isDisposed())
			{
				for (Iterator iterator = deferredRows.iterator(); iterator.hasNext();)
				{
					int currentRow = ((Integer) iterator.next()).intValue();
					// !!! dispose any possible children before calling populate row !!!
					Control[] children = rows[currentRow].getChildren();
					for (int i = 0; i < children.length; i++)
					{
						children[i].dispose();
					}
					
					if (populateRow(rows[currentRow], currentRow))
					{
						iterator.remove();
					}
				}
				VirtualTable.this.pack();
				VirtualTable.this.layout();
			}
			return Status.OK_STATUS;
		}
		
	};

	/*
	 * We basically use parent of a table to be sure that we could rely on
	 * clients size
	 * 
	 * @param row - expected height of one row in pixels
	 * @param numberOfRows - total number of rows this table can support to show
	 * 
	 * VirtualTable assumes no margins, no border no spacing and one row is equal
	 * to one control parented directly by VirtualTable
	 */
	public VirtualTable(ScrolledComposite parent, int style, int row, int numberOfRows, Map data)
	{
		super(parent, style);
		// initialize runs before rows and numberOfRows are assigned and before any subclass field
		// initializers, so a subclass field with an initializer overwrites a value set here. For
		// small tables populateRow is called in this constructor, so it can rely only on state set
		// in initialize.
		this.initialize(data);
		
		parent.setContent(this);
		// Rows follow the viewport width. Height is not expanded, so the packed height of this
		// table sets the scroll range.
		parent.setExpandHorizontal(true);
		parent.setExpandVertical(false);
		
		// Must be positive because scroll positions are divided by it. Later it is replaced only
		// by a measured nonzero average.
		this.averageHeightOfRow = row;
		this.numberOfRows = numberOfRows;
		this.rows = new Composite[numberOfRows];
		
		GridLayout gl = new GridLayout(1, true);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		
		this.setLayout(gl);
		
		// Below MIN_COMPOSITES every row is built here once, and no scroll or resize listeners are
		// added.
		if (numberOfRows < MIN_COMPOSITES)
		{
			// we rebuild viewport just once
			recomputeRowsForNonVirtualTable();
			pack();
		}
		else
		{
			refreshJob.schedule();

			// we must recompute viewport after scrolling
			parent.getVerticalBar().addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event)
				{
					// Only non-drag selections trigger a recompute, so rows are not rebuilt on
					// every step of a thumb drag.
					if (event.detail == SWT.DRAG)
					{
						// we refresh ourselvs AFTER the scroll !!!!!!
						return;
					}
					else
					{	
						if (isDisposed())
						{
							// The scroll bar belongs to the parent and can outlive this table, so
							// the listener removes itself.
							event.widget.removeListener(SWT.Selection, this);
							return;
						}
						
						if (isRecomuteRowsRequired())
						{
							refreshJob.schedule();
						}
					}
				}
			});
			
			// resize listener on parent control relayouts it and refreshes the table if needed
			parent.addListener(SWT.Resize, new Listener()
			{
				public void handleEvent(Event event)
				{
					if (isDisposed())
					{
						event.widget.removeListener(SWT.Resize, this);
						return;
					}
					
					((Composite) event.widget).layout(true);
					
					if (isRecomuteRowsRequired())
					{
						refreshJob.schedule();
					}
				}
			});
		
			pack();
		}		
	}

	private void recomputeRowsForNonVirtualTable()
	{
		Composite currentRow = null;
		
		for (int i = 0; i < numberOfRows; i++)
		{
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.grabExcessHorizontalSpace = true;
			
			currentRow = new Composite(this, SWT.NONE);
			currentRow.setLayoutData(gd);
			rows[i] = currentRow;
			
			if (!populateRow(currentRow, i))
			{
				deferredRows.add(new Integer(i));
			}
		}		
	}

	/*
	 * Recompute is required when the viewport reaches the top or the bottom
	 * spacer, or when no spacer exists yet.
	 */
	private boolean isRecomuteRowsRequired()
	{
		// we should always recompute and update average height of row
		this.recomputeAverageRowHeight();

		// NOTE: bellow conditions will never catch conditions where 
		// we can remove some of invisible link elements
		
		if ((topComposite == null || topComposite.isDisposed()) == false
				&& ((ScrolledComposite) getParent()).getOrigin().y < topComposite.getSize().y)
		{
			return true;
		}
		else if ((bottomComposite == null || bottomComposite.isDisposed()) == false
				&& ((ScrolledComposite) getParent()).getOrigin().y + getParent().getSize().y > this.getSize().y - bottomComposite.getSize().y)
		{
			return true;
		}
		else if (topComposite == null && this.bottomComposite == null)
		{
			// With no spacers at all, every scroll and resize recomputes.
			return true;
		}
		return false;
	}
	
	private void recomputeRowsToShow()
	{
		// rows with deferred population are disposed and created again below
		for (Iterator iterator = deferredRows.iterator(); iterator.hasNext();)
		{
			int currentRow = ((Integer) iterator.next()).intValue();
			rows[currentRow].dispose();
			rows[currentRow] = null;
		}
		
		deferredRows.clear();
		
		// !! we count with no margins and gaps between rows !!!
		
		// Get the information about the proportion of the viewport that is visible and the maximum scroll.
		// + The last parameter of the formulas is empiric - average size is never precise
		int beginIndex = getParent().getVerticalBar().getSelection() / averageHeightOfRow;
		int endIndex = beginIndex + getParent().getVerticalBar().getThumb() / averageHeightOfRow + 1;
		
		// widen the range around the viewport to MIN_COMPOSITES rows
		{
			// at least MIN_COMPOSITES rows - if possible
			int difference = endIndex - beginIndex;
			
			// For example, 30..51 spans 21, so increment is 4 and the window grows by 2 on each
			// side to 28..53.
			if (difference < MIN_COMPOSITES)
			{
				int increment = MIN_COMPOSITES - difference;
				
				if (endIndex + increment / 2 < numberOfRows)
				{
					endIndex = endIndex + increment / 2;
				}
				else
				{
					endIndex = numberOfRows;
				}
				
				if (beginIndex - increment / 2 > 0)
				{
					beginIndex = beginIndex - increment / 2;
				}
				else
				{
					beginIndex = 0;
				}
				
			}
		}		
		
		// greedy to return always the min number of composites if possible
		{
			int length = endIndex - beginIndex;
			
			// Clamping at one edge can leave fewer than MIN_COMPOSITES rows, so the shortfall
			// moves to the open side. For example, 0..18 becomes 0..25.
			if (length < MIN_COMPOSITES)
			{
				int diffrence = MIN_COMPOSITES - length;
				
				if (beginIndex == 0)
				{
					if ((endIndex + diffrence) < numberOfRows)
					{
						endIndex = endIndex + diffrence;
					}
					else
					{
						endIndex = numberOfRows;
					}
				}
				else
				{
					if (beginIndex - diffrence > 0)
					{
						beginIndex = beginIndex - diffrence;
					}
					else
					{
						beginIndex = 0;
					}
				}
			}
		}

		// create top link
		{		
			if (beginIndex == 0)
			{
				// if dummy exists we should dispose it
				if (topComposite != null)
				{
					topComposite.dispose();
					topComposite = null;
				}
			}
			else
			{
				if (topComposite == null)
				{
					GridData gd = new GridData(GridData.FILL_HORIZONTAL);
					gd.grabExcessHorizontalSpace = true;
					
					// create dummy control
					topComposite = new Composite(this, SWT.NONE);
					topComposite.setLayoutData(gd);
				}
			
				GridData gd = (GridData) topComposite.getLayoutData();
				
				// The spacer stands in for rows 0 to beginIndex - 1 at the average height.
				gd.minimumHeight = beginIndex * averageHeightOfRow;
				gd.heightHint = beginIndex * averageHeightOfRow;
				
				gd.exclude = beginIndex == 0;
				
				// GridLayout places children in child order, so the top spacer must be first.
				topComposite.moveAbove(null);
			}
		}
		// The anchor is the first row in the window that already existed. Its offset from the
		// viewport origin is restored after relayout, so visible content does not jump when rows
		// or spacers above it change height.
		Composite anchorComposite = null;
		int offset = 0;
		boolean anchorFound = false;
		
		for (int i = 0; i < rows.length; i++)
		{
			// Rows beginIndex through endIndex - 1 are kept or created, and all others are
			// disposed.
			if (i < beginIndex || i >= endIndex)
			{
				if (rows[i] != null)
				{
					rows[i].dispose();
					rows[i] = null;
				}
			}
			else
			{
				if (rows[i] == null)
				{
					// create a new composite
					GridData gd = new GridData(GridData.FILL_HORIZONTAL);
					gd.grabExcessHorizontalSpace = true;

					Composite currentRow = new Composite(this, SWT.NONE);
					currentRow.setLayoutData(gd);
					rows[i] = currentRow;
					
					if (!populateRow(currentRow, i))
					{
						deferredRows.add(new Integer(i));
					}
				}
				else
				{
					if (anchorFound == false)
					{
						offset = rows[i].getBounds().y - ((ScrolledComposite) getParent()).getOrigin().y;
						anchorComposite = rows[i];
						anchorFound = true;
					}
				}
				
				// Rows are visited in ascending order, so moving each one above the bottom spacer,
				// or to the end, keeps the child order equal to the row order.
				if (bottomComposite != null)
				{					
					// place row above bottomComposite
					rows[i].moveAbove(bottomComposite);
				}
				else
				{
					// place row at the end - we are filling rows starting from zero
					rows[i].moveBelow(null);
				}
			}
		}
		
		// create bottom link
		{
			if (numberOfRows == endIndex)
			{
				if (bottomComposite != null)
				{
					bottomComposite.dispose();
					bottomComposite = null;
				}				
			}
			else
			{
				if (bottomComposite == null || bottomComposite.isDisposed())
				{
					GridData gd = new GridData(GridData.FILL_HORIZONTAL);
					gd.grabExcessHorizontalSpace = true;
					
					// create dummy control
					bottomComposite = new Composite(this, SWT.NONE);
					bottomComposite.setLayoutData(gd);					
				}
				
				GridData gd = (GridData) bottomComposite.getLayoutData();
				
				// For example, 100 rows, endIndex 53 and 20-pixel rows give a 47 * 20 = 940 pixel
				// spacer.
				gd.heightHint = (numberOfRows - endIndex) * averageHeightOfRow;
				gd.minimumHeight = (numberOfRows - endIndex) * averageHeightOfRow;
				
				gd.exclude = numberOfRows == endIndex;
				
				bottomComposite.moveBelow(null);
			}
		}
		
		// pack sets the table height to its content, which the parent uses as the scroll range.
		this.pack();
		this.layout();
		
		if (anchorFound)
		{
			// reset the scrollpane back to the same relative position - will also cause a relayout
			((ScrolledComposite) getParent()).setOrigin(((ScrolledComposite) getParent()).getOrigin().x, anchorComposite.getBounds().y - offset);
		}
	}
	
	private void recomputeAverageRowHeight()
	{
		int totalHeight = 0;
		int count = 0;
		
		for (int i = 0; i < numberOfRows; i++)
		{
			// Deferred rows are skipped because their height does not reflect populated content.
			if (rows[i] == null || rows[i].isDisposed() || deferredRows.contains(new Integer(i)))
			{
				continue;
			}
			
			totalHeight = totalHeight + rows[i].getSize().y;
			count++;
		}
		
		// When nothing has been measured yet, for example before the first layout, the previous
		// average is kept, so it never becomes zero.
		if (count == 0 || totalHeight == 0)
		{
			return;
		}
		
		// The average truncates: heights 20, 21 and 21 give 62 / 3 = 20.
		averageHeightOfRow = (int) ((double) totalHeight / (double) count);
	}

	/**
	 * Fills row with its controls. Returning false marks the row deferred for a later retry. This
	 * runs on the UI thread, possibly from the constructor.
	 */
	protected abstract boolean populateRow(Composite row, int rowIndex);

	protected void initialize(Map data)
	{
	}

	public int getNumberOfRows()
	{
		return numberOfRows;
	}
	
	/**
	 * The retry runs asynchronously in the UI job.
	 */
	public void tryPopulationOfDeferedRows()
	{
		if (deferredRows.isEmpty() == false && isDisposed() == false)
		{
			this.deferredRowsRepopulationJob.schedule();
		}
	}
	
	/**
	 * row must be in 0..numberOfRows - 1, and rows outside the created window are ignored. Unlike
	 * the deferred retry, this does not pack or relayout the table.
	 */
	public void refreshRow(int row)
	{
		if (rows[row] != null && rows[row].isDisposed() == false)
		{
			// dispose all old children
			Control[] children = rows[row].getChildren();
			for (int i = 0; i < children.length; i++)
			{
				children[i].dispose();
			}
			
			if (populateRow(rows[row], row))
			{
				deferredRows.remove(new Integer(row));
			}
			else
			{
				deferredRows.add(new Integer(row));
			}
		}
	}
}
