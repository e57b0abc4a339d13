/*
 * Abstract table label provider that stores the TableViewer given at construction, so subclasses
 * can reach it through getViewer.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.rcp.jface.viewers.IExtendTableLabelProvider;
import com.ibm.rcp.jface.viewers.TableViewer;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;

public abstract class ActivityShelfLabelProvider extends LabelProvider implements
		ITableLabelProvider, IExtendTableLabelProvider {
	private TableViewer viewer;
	
	public ActivityShelfLabelProvider(TableViewer viewer) {
		super();
		this.viewer = viewer;
	}

	public TableViewer getViewer() {
		return viewer;
	}

}
