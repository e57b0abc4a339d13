/*
 * Renders up to maxSize items into one SWT image for a type-ahead popup, one row per item, each
 * row showing the primary and secondary labels with the parts matched by splitPattern in bold.
 * getImage builds the image lazily: makeSegments splits every label into plain and bold segments,
 * init measures them on a throwaway GC to size the image, and drawList paints the border, the
 * highlighted selected row and each row's icon and text. Afterwards setSelection repaints just the
 * old and new selected rows in place, and getCurrentlySelectedItem maps the selection back to the
 * original data object.
 */
package com.ibm.openactivities.client.common.search;

import com.ibm.openactivities.client.common.util.FontHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;

public class TypeAheadListGenerator {
	static public String ESCAPE_CHARS = "[\\\\+\\-\\!\\(\\)\\:\\^\\[\\]\\{\\}\\~\\*\\?\\/]"; //$NON-NLS-1$ //regular expression for all characters that should be excaped by \
	
	final private int xPad = 10;
	final private int yPad = 2;
	private Image icon;
	/**
	 * One popup row: the item's primary and secondary labels already split into segments, plus the
	 * data object returned when the row is selected.
	 */
	private static class SplitString {
						
		public StringSegment[] pSegments;
		public StringSegment[] sSegments;
		public Object data;
		
		public SplitString(StringSegment[] primarySegments, StringSegment[] secondarySegments, Object data) {

			this.data = data;			
			pSegments = primarySegments;
			sSegments = secondarySegments;
			
		}
	}
	
	/**
	 * A run of label text drawn entirely in the normal or entirely in the bold font.
	 */
	private static class StringSegment {
		
		final String text;
		final boolean bold;
		
		public StringSegment(String text, boolean bold) {
			this.text = text;
			this.bold = bold;
		}
	}
	
	/**
	 * Kept across rows and redraws once an icon has been drawn; only setIcon(null) clears it, and
	 * while it is non-null text is shifted right to leave room for the icon.
	 */
	private Point iconImageSize = null;
	private int yOffsetForImage = 2;
	private int yOffsetForText = 2;
	
	private int maxSize;
	private Display display;
	private Image theImage = null;
	private SplitString[] primaryLabels = null;
	/**
	 * Row index highlighted in the image; a value outside the row range when the image is first
	 * drawn leaves no row highlighted.
	 */
	private int selectionIndex = 0;
	
	/**
	 * Pixel height of one row, set by init; row i occupies y from i*blockHeight+1 inside the
	 * one-pixel border.
	 */
	private int blockHeight = 0;
	private int imageWidth = 0;
	private int imageHeight = 0;
	
	private Font normalFont;
	private Font boldFont;
	private Color foreGroundColor;
	private Color backGroundColor;
	private Color highlightColor;
	private Color highlightColorText;
	private Color borderColor;
	private Color secondaryTextColor;
	private Color black = null;
	private Pattern splitPattern = null;
	private TypeAheadLabelProvider labelProvider;
	private Object [] data;
	
	public TypeAheadListGenerator (Object[] data, TypeAheadLabelProvider labelProvider,
			Pattern splitPattern,
			int selectionIndex,
			int maxSize,
			Font normalFont,
			Font boldFont,
			Color backGroundColor,
			Color secondaryTextColor,
			Color borderColor,
			Color highlightColor,		
			Display display) {
		this.splitPattern = splitPattern;
		this.labelProvider = labelProvider;
		this.data = data;
		
		this.maxSize = maxSize;
		this.selectionIndex = selectionIndex;
		this.normalFont = normalFont;
		this.boldFont = boldFont;
		this.display = display;
		
		this.black = display.getSystemColor(SWT.COLOR_BLACK);
		this.foreGroundColor = FontHelper.getCustomColor(0,0,0,24);
		this.backGroundColor = backGroundColor;
		this.highlightColor = highlightColor;
		this.highlightColorText =  FontHelper.getCustomColor(0,0,0,27);
		this.borderColor = borderColor;
		this.secondaryTextColor = secondaryTextColor;
		
	}
	
	public int getImageSelection () {
		
		return selectionIndex;
	}
	
	public int getBlockHeight() {
		return blockHeight;
	}
	
	private void init () {
		
		// Segments must exist before measuring, because the width pass reads primaryLabels.
		makeSegments();
		Image dummy_image = new Image(null, 1, 1);
		GC gc = new GC(dummy_image);

		 int maxSizePixels = findLongestSegmentWidthInPixels(gc, primaryLabels);
		 // The height is read after the width pass, so it comes from whichever font that pass last
		 // set on the GC; the extra 4 pixels give each row some vertical room.
		 blockHeight = gc.getFontMetrics().getHeight()  + 4 ;
		 
         // Example: a widest row of 200 pixels gives 200+10+10 = 220, and the two pixels added
         // below make 222 to fit the border lines.
         imageWidth = maxSizePixels + xPad + xPad;			
		 imageHeight = blockHeight * primaryLabels.length;
		
		imageHeight += 2;
		imageWidth += 2;
		
		gc.dispose();			
		dummy_image.dispose();
		
	}
		
	private void makeSegments () {
		
		List list = new ArrayList ();
		int count = 0;
		
		for (int i = 0; i < data.length; i++) {
			count++;
			// Counting before the check stops at maxSize items: with 10 data items and maxSize 5,
			// only the first 5 become rows, and maxSize 0 gives none.
			if (count > maxSize)
				break;
			
			list.add (new SplitString (
					
					segmentize (labelProvider.getPrimaryLabel(data[i]), getSplitPattern()),
					segmentize (labelProvider.getSecondaryLabel ( data[i]), getSplitPattern()),
					data[i]		
			));
		}
		
		primaryLabels = (SplitString[])list.toArray (new SplitString[0]);
	}
	
	
	private  int findLongestSegmentWidthInPixels(GC gc, SplitString[] leading) {
		
		int spaceWidth = gc.getCharWidth(' ');
		// Expects at least one row, since leading[0] is read before the loop; an empty data array
		// or maxSize of 0 makes this throw.
		int maxWidth = pixelWidthofSegment(gc, leading[0].pSegments) +
		               pixelWidthofSegment(gc, leading[0].sSegments);
		
		for (int i = 1; i < leading.length; i++) {

			int w = pixelWidthofSegment(gc, leading[i].pSegments) +
            pixelWidthofSegment(gc, leading[i].sSegments);  
			
			if (w > maxWidth)
				maxWidth = w;
		}
		
		// One space width is added because drawName inserts a space between the primary and
		// secondary text.
		return maxWidth + spaceWidth;
	}

	/*
	 * returns the width in pixels of a string broken up into segments
	 */
	private int pixelWidthofSegment(GC gc, StringSegment[] segments) {
		
		
			// All normal text and all bold text are each joined and measured once, so the result
			// is the sum of two extents rather than a per-segment sum; the GC's font is left
			// changed.
			StringBuilder normal = new StringBuilder();
			StringBuilder bold = new StringBuilder();
			
			for (int j = 0; j < segments.length; j++) {
				if (segments[j].bold)
					bold.append(segments[j].text);                           
				else
					normal.append(segments[j].text);
			}
			
			int width = 0;
			
			if (normal.length() > 0) {
			
				gc.setFont (normalFont);
				 width += gc.textExtent (normal.toString(), SWT.DRAW_TRANSPARENT).x;
			}
			
			if (bold.length() > 0) {
				gc.setFont(boldFont);
				width += gc.textExtent (bold.toString(), SWT.DRAW_TRANSPARENT).x;
			}
		
		return width;
	}
	
	/**
	 * The image is drawn once and cached; later calls return the same instance, so selection
	 * changes go through setSelection instead of a rebuild.
	 */
	public Image getImage () {

		if (theImage == null)
			theImage = drawList ();
		
		return theImage;
	}
	
	private Image drawList () {
		
		init ();
			
		Image image = new Image(display, imageWidth, imageHeight);
		dispose();
		GC gc = new GC(image, Window.getDefaultOrientation());
		gc.setForeground(borderColor);
		gc.drawLine(0, 0, imageWidth-1, 0);
		gc.drawLine(0, 0, 0, imageHeight-1);
		gc.drawLine(imageWidth-1, 0, imageWidth-1, imageHeight-1);
		gc.drawLine(0, imageHeight-1, imageWidth-1,  imageHeight-1);
		gc.setForeground(foreGroundColor);
		gc.setBackground(backGroundColor);
		gc.fillRectangle(1, 1, imageWidth-2, imageHeight-2);
		// The selected row is filled before any text is drawn, so the row text appears over the
		// highlight background.
		if (selectionIndex >= 0 && selectionIndex < primaryLabels.length) {
			
		
			gc.setForeground(highlightColorText);
			gc.setBackground(highlightColor);
		    gc.fillRectangle(1, selectionIndex*blockHeight+1, imageWidth-2, blockHeight);
		}
		
		// drawName builds its text styles from the GC's current foreground, so the colours set
		// here before each row decide that row's text colour; row 0 keeps whatever the highlight
		// step left.
		for (int i = 0; i < primaryLabels.length; i++) {
			if (i > 0) {
				gc.setForeground(foreGroundColor);
				gc.setBackground(backGroundColor);
			}
			drawIconAndName(gc, i, icon);
		}
		gc.dispose();
		return  image;
	}
	

	private void drawIconAndName (GC gc, int key, Image icon) {

	    // The icon's size is recorded on each draw so the text offset below matches the icon
	    // actually painted.
	    if (icon != null) {
			Rectangle bounds = icon.getBounds();
			iconImageSize = new Point(bounds.width, bounds.height);
		}

		if (iconImageSize != null) {
			if (icon != null)
			gc.drawImage(icon, 0, 0, iconImageSize.x,
					iconImageSize.y, 1+xPad, key * blockHeight
							+ yOffsetForImage+ 1, iconImageSize.x, iconImageSize.y);
			// Text starts after the left pad, the icon width and a second pad, so the icon sits in
			// its own column left of the label.
			drawName (gc, 1 + xPad + xPad + iconImageSize.x, key * blockHeight
					+ yOffsetForText + 1, primaryLabels[key]);

		} else {

			// Without any recorded icon size the text begins at the left pad and uses yPad rather
			// than yOffsetForText.
			drawName (gc, xPad + 1, key * blockHeight + yPad + 1,
					primaryLabels[key]);
		}
	}
	
	private void drawName (GC gc, int x, int y, SplitString label) {
		int origX = x;
		
		// Both styles take the GC's foreground at call time, which is how the caller's colour
		// choice reaches the drawn text.
		TextStyle bold = new TextStyle (boldFont, gc.getForeground(), null);
		TextStyle normal = new TextStyle (normalFont, gc.getForeground(), null);
		TextLayout layout = new TextLayout (display);   
		layout.setOrientation(Window.getDefaultOrientation());
		    
		StringBuilder leading = new StringBuilder();
		for (int i = 0, n = label.pSegments.length; i < n; i++)
			leading.append(label.pSegments[i].text);
		
		layout.setText (leading.toString());
		

		int start = 0;
		int end = 0;
		// Style ranges are built from running offsets: for segments "ab" plain then "cd" bold the
		// calls are setStyle(normal,0,2) then setStyle(bold,2,4).
		for (int i = 0, n = label.pSegments.length; i < n; i++) {
							
			end = label.pSegments[i].text.length() + start;
			
			if (label.pSegments[i].bold)
			    layout.setStyle (bold, start, end);
			else
				layout.setStyle (normal, start, end);
				
			start += label.pSegments[i].text.length();
		}	
		layout.draw (gc, x, y);
		
	    gc.setFont(normalFont);
		int spaceWidth = gc.textExtent(" ", SWT.DRAW_TRANSPARENT).x;
	    gc.drawText(" ", origX, y, SWT.DRAW_TRANSPARENT);
		int secondaryX = origX + spaceWidth;
		
		StringBuilder trailing = new StringBuilder();
		layout.dispose();
		
		layout = new TextLayout (display);
		layout.setOrientation(Window.getDefaultOrientation());
		
		int n = label.sSegments.length;

		// A row with no secondary label (null label gives an empty array) stops after the primary
		// text, with the second layout still disposed.
		if (n == 0) {
			layout.dispose();
			return;
		}
		
		for (int i = 0; i < n; i++)
			trailing.append (label.sSegments[i].text);
		
		layout.setText (trailing.toString());

		start = 0;
		end = 0;
		for (int i = 0; i < n; i++) {
				end = label.sSegments[i].text.length() + start;
		
				// For secondary text the GC foreground is switched per segment to black for
				// matched parts and secondaryTextColor otherwise, and it stays changed after this
				// method returns.
				if (label.sSegments[i].bold)
				    {
					layout.setStyle (bold, start, end);
					gc.setForeground(black);
					}
				else
				{
					layout.setStyle (normal, start, end);
					gc.setForeground(secondaryTextColor);
				}
				
				start += label.sSegments[i].text.length();
		}	
		
		layout.draw (gc, x, y);
		layout.dispose();
	}
		
	/**
	 * Needs the rows to exist, so getImage must have run first; indexes below 0 or past the last
	 * row are ignored without any repaint.
	 */
	public void setSelection (int val) {
		
		if (val < 0)
			return;
		
		if (val >= primaryLabels.length)
			return;
		
		redrawList(val);
		
	}

	/**
	 * Only the old and new rows are repainted, the old one with normal colours and the new one
	 * with highlight colours; nothing happens if the image was never drawn or is already disposed.
	 */
	private void redrawList(int newIndex) {
		
		
		if (theImage == null || theImage.isDisposed())
			return;
		
			GC gc = new GC(theImage, Window.getDefaultOrientation());
			gc.setForeground(foreGroundColor);
			gc.setBackground(backGroundColor);
			gc.fillRectangle(1, selectionIndex * blockHeight+1, imageWidth-2, blockHeight);
			drawIconAndName(gc, selectionIndex,icon);
			// The index changes between the two repaints so the first repaints the previous row
			// and the second the new one.
			selectionIndex = newIndex;
			gc.setForeground(highlightColorText);
			gc.setBackground(highlightColor);
			gc.fillRectangle(1, selectionIndex*blockHeight+1, imageWidth-2, blockHeight);
			drawIconAndName(gc, selectionIndex,icon);
			
			gc.dispose();
	}
	
	/**
	 * Splits a label into alternating plain and bold segments around each pattern match; example:
	 * pattern ab on "cabd" gives "c" plain, "ab" bold, "d" plain. A null label gives no segments,
	 * and a label containing a double quote stays one plain segment.
	 */
	private StringSegment[] segmentize(String long_name, Pattern pattern) {

		if (long_name == null)
			return new StringSegment[0];
		int mark = 0;
		List ss = new ArrayList ();
		Matcher m = pattern.matcher(long_name);
		
		//Dont split if the search string contains the character "
		if (long_name.indexOf("\"") != -1)
		{
			ss.add (new StringSegment (long_name.substring(mark, long_name.length()), false));
			return (StringSegment[])ss.toArray(new StringSegment[0]);
		}
		
		// Text between the previous match end and this match start becomes a plain segment only
		// when it is non-empty, so adjacent matches produce consecutive bold segments.
		while (m.find()) {
						
			if (m.start() > mark) 
				ss.add (new StringSegment (long_name.substring(mark, m.start()), false));
			
			ss.add (new StringSegment (long_name.substring(m.start(), m.end()), true));
			
			mark = m.end();
		}
		
		// Any text after the last match, or the whole label when nothing matched, becomes the
		// final plain segment.
		if (mark < long_name.length())
			ss.add (new StringSegment (long_name.substring(mark, long_name.length()), false));
		
		return  (StringSegment[])ss.toArray(new StringSegment[0]);
	}
		

	private Pattern getSplitPattern() {		
			return splitPattern;	
	}

	/**
	 * Relies on the rows having been built and on selectionIndex being a valid row; otherwise the
	 * array access throws.
	 */
	public Object getCurrentlySelectedItem() {
		
		return primaryLabels[selectionIndex].data;
	}

	/**
	 * Takes effect on the next paint; a null icon also clears the remembered icon size so text
	 * moves back to the left pad.
	 */
	public void setIcon(Image icon) {
		this.icon = icon;
		if (icon == null)
			iconImageSize = null;
		
	}
	
	public int getLength () {
		
		return primaryLabels.length;
	}
	
	public void dispose() {
		
		if(theImage != null && !theImage.isDisposed())
			theImage.dispose();
	}

}
