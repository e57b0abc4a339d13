/*
 * Stand-in for the host platform's API (mail client platform): creates the rich text editor.
 */
package com.ibm.rcp.rte;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public final class RichTextEditorFactory {

	private RichTextEditorFactory() {
	}

	/**
	 * features selects the buttons of the host editor's tool bar, which this editor does not show;
	 * mode 1 makes a read-only viewer.
	 */
	public static RichTextEditor createRichTextEditorInstance(Composite parent, int style, int features, int mode) {
		return new RichTextEditor(parent, style & SWT.BORDER, mode == 1);
	}
}
