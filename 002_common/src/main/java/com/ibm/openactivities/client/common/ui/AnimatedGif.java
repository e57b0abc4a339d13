/*
 * Canvas that plays the frames of an animated GIF in a loop. Each key's frames are decoded only
 * once and stored in the plugin image registry as "key[n]". The frame count and each frame's
 * disposal method go into static maps that every instance shares. A display timer moves
 * currentSlide forward every 100 ms and calls redraw. The paint listener clears the background
 * when the previous frame's disposal method asks for it, then draws the current frame. Disposing
 * the widget ends the timer chain.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Canvas that plays an animated GIF whose frames are kept in the plugin's
 * image registry.
 */
public class AnimatedGif extends Canvas
{
	/**
	 * Maps an image key to its frame count; an entry here means the key's frames are already in
	 * the registry.
	 */
	private static final Map imagesNoOfSlidesMap = new HashMap();
	/**
	 * Maps "key[n]" to the disposal method of frame n.
	 */
	private static final Map imageDisposalMethods = new HashMap();

	protected static final int ANIMATION_RATE = 100; // milliseconds

	private final String imageKey;

	private int currentSlide;

	/**
	 * The first paint has no earlier frame, so the whole canvas is cleared once.
	 */
	private boolean firstTime = true;

	private boolean stopTheLoop;
	// make sure the animation is stopped after you are done with this widget

	private Runnable runnable;

	private Display myDisplay;

	/**
	 * Creates the animated image for the given resource key.
	 */
	public AnimatedGif(Composite parent, final String key)
	{
		// SWT.NO_BACKGROUND stops SWT from clearing the canvas before painting, so the paint
		// listener decides when to draw the background.
		super(parent, SWT.NO_BACKGROUND);
		this.myDisplay = parent.getDisplay();
		this.imageKey = key;
		setBackground(parent.getBackground());
		// Loading must come before animate() and before any paint, because both read the
		// frame-count map.
		loadImagesToRegistry();

		animate();

		addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				Image slide = ActivityshelfPlugin.getDefault().getImageRegistry()
						.get(imageKey + "[" + currentSlide + "]");
				if (slide == null)
				{
					return;
				}

				if (firstTime)
				{ // fill the initial gap
					drawBackground(e.gc, 0, 0, getBounds().width, getBounds().height);
					firstTime = false;

				}
				else
				{ // if the previous image had an unspecified or background disposal then clear it
					int previousSlide = currentSlide - 1;
					if (currentSlide == 0)
					{
						// Frame 0 follows the last frame: with 8 frames, the previous slide of 0
						// is 7.
						previousSlide = ((Integer) (imagesNoOfSlidesMap.get(imageKey)))
								.intValue() - 1;
					}
					Integer method = (Integer) (imageDisposalMethods.get(imageKey + "["
							+ previousSlide + "]"));
					// Other disposal methods leave the earlier frame on screen, and the new frame
					// is drawn over it.
					switch (method.intValue())
					{
						case SWT.DM_UNSPECIFIED :
						case SWT.DM_FILL_BACKGROUND :
							drawBackground(e.gc, 0, 0, getBounds().width,
									getBounds().height);
							break;

					}
				}

				e.gc.drawImage(slide, 0, 0);

			}
		});

		addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				stopTheLoop = true;
				runnable = null;
				myDisplay = null;
			}
		});
	}

	private void animate()
	{
		runnable = new Runnable()
		{
			public void run()
			{
				if (stopTheLoop || isDisposed() || myDisplay.isDisposed())
				{ // someone disposed the widget using it
					return;
				}

				// With 3 frames the slide runs 0, 1, 2, 0. The first tick, scheduled with zero
				// delay, already moves to frame 1.
				currentSlide = currentSlide + 1;
				if (currentSlide == ((Integer) (imagesNoOfSlidesMap.get(imageKey)))
						.intValue())
				{
					currentSlide = 0;
				}
				redraw();
				// The runnable reschedules itself, so the chain stops only when the guard above
				// returns early.
				myDisplay.timerExec(ANIMATION_RATE, runnable);
			}
		};

		myDisplay.timerExec(0, runnable);
	}

	private void loadImagesToRegistry()
	{
		// The check uses the static map, so a second canvas with the same key reuses the frames
		// already loaded.
		if (imagesNoOfSlidesMap.containsKey(imageKey))
		{ // if the key exists then we must have already loaded it
			return;
		}

		final ActivityshelfPlugin instance = ActivityshelfPlugin.getDefault();
		// The GIF's file name comes from the plugin resource bundle under imageKey and is resolved
		// under icons/ in the bundle.
		final URL url = instance.getBundle().getEntry("icons/"
				+ instance.getResourceBundle().getString(imageKey));

		ImageData[] slides = null;
		try
		{
			// ImageLoader.load returns one ImageData per GIF frame.
			slides = new ImageLoader().load(url.openStream());
		}
		catch (MalformedURLException e)
		{
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE))
			{
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		catch (IOException e)
		{
			Logger logger = ActivityshelfPlugin.getLogger();
			if (logger.isLoggable(Level.SEVERE))
			{
				logger.log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
			}
		}
		final ImageRegistry registry = instance.getImageRegistry();

		for (int j = 0; j < slides.length; j++)
		{
			// The frame Images belong to the registry and are created on the default display, not
			// on myDisplay.
			registry.put(imageKey + "[" + j + "]", new Image(Display.getDefault(),
					slides[j]));
			imageDisposalMethods.put(imageKey + "[" + j + "]", new Integer(
					slides[j].disposalMethod));
		}

		imagesNoOfSlidesMap.put(imageKey, new Integer(slides.length));

	}

	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		Image firstImage = ActivityshelfPlugin.getDefault().getImageRegistry()
				.get(imageKey + "[" + 0 + "]");
		// Hints are ignored: the size is the first frame plus 2 pixels on each side, so a 16x16
		// GIF gives 18x18.
		return new Point(firstImage.getBounds().width + 2,
				firstImage.getBounds().height + 2);
	}
}
