/*
 * Stand-in for the host platform's API (mail client platform): a details popup, a small shell with
 * a title row (icon, title, close button) above the area that the subclass fills. It opens at the
 * given display location, kept on the monitor.
 */
package com.ibm.rcp.jface.window;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Builds the shell in open: a title row above the area that createDialogArea fills, sized from the
 * preferred size and clamped into the client area; x 1900 for a popup 300 wide on a 1920-wide area
 * at 0 becomes 1620.
 */
public abstract class Details {

	protected Shell shell;

	private Image closeIcon;

	private int width = SWT.DEFAULT;

	private int height = SWT.DEFAULT;

	public void setEffect(SimpleDetailsEffect effect) {
	}

	public void setCloseIcon(Image image) {
		closeIcon = image;
	}

	/** -1 (SWT.DEFAULT) leaves that side to the content. */
	public void setPreferredSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	protected abstract Composite createDialogArea(Composite parent);

	protected abstract String getTitle();

	protected abstract Image getTitleIcon();

	public Shell getShell() {
		return shell;
	}

	public void open(Shell parent, Point location) {
		shell = parent == null ? new Shell(SWT.ON_TOP | SWT.TOOL | SWT.BORDER) : new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.BORDER);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		shell.setLayout(layout);

		Composite titleRow = new Composite(shell, SWT.NONE);
		titleRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		titleRow.setLayout(new GridLayout(3, false));
		new Label(titleRow, SWT.NONE).setImage(getTitleIcon());
		Label title = new Label(titleRow, SWT.NONE);
		title.setText(getTitle() == null ? "" : getTitle()); //$NON-NLS-1$
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ToolBar closeBar = new ToolBar(titleRow, SWT.FLAT);
		ToolItem close = new ToolItem(closeBar, SWT.PUSH);
		if (closeIcon != null)
			close.setImage(closeIcon);
		else
			close.setText("x"); //$NON-NLS-1$
		close.addListener(SWT.Selection, e -> close(false));

		Composite area = new Composite(shell, SWT.NONE);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createDialogArea(area);

		Point size = shell.computeSize(width, height);
		Rectangle screen = shell.getDisplay().getClientArea();
		if (parent != null)
			screen = parent.getMonitor().getClientArea();
		int x = Math.max(screen.x, Math.min(location.x, screen.x + screen.width - size.x));
		int y = Math.max(screen.y, Math.min(location.y, screen.y + screen.height - size.y));
		shell.setBounds(x, y, size.x, size.y);
		shell.open();
	}

	public void close(boolean animation) {
		if (shell != null && !shell.isDisposed())
			shell.dispose();
	}
}
