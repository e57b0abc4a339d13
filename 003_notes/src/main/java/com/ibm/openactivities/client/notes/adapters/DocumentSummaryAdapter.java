package com.ibm.openactivities.client.notes.adapters;

import com.ibm.csi.types.DocumentSummary;

import org.eclipse.core.runtime.IAdapterFactory;

public class DocumentSummaryAdapter implements IAdapterFactory {

	private static final Class[] types = new Class[] {FilteredDocumentSummary.class };
	
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		FilteredDocumentSummary result = null;

		if (adaptableObject instanceof DocumentSummary){
			DocumentSummary docSummary = (DocumentSummary)adaptableObject;

			if (!docSummary.isCategory()){
				String url = docSummary.getUrl();

				if ((url != null)&&(url.toLowerCase().startsWith("notes://"))){
					
					result = new FilteredDocumentSummary(docSummary);
				}					
			}					
		}		
		return result;
	}

	public Class[] getAdapterList() {
		return types;
	}

}
