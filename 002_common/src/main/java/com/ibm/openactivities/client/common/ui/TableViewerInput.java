/*
 * Pairs a view name with the object shown in that view and defines when two such pairs count as
 * the same input. Equality needs equal, non-null view names. Inputs must then be the same
 * reference, or both NodeSummary objects with equal UUIDs.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.data.NodeSummary;

class TableViewerInput {    
    private String view;
    private Object input;
    public TableViewerInput(String view, Object input){
        this.view = view;
        this.input = input;
    }
    
    public String getView() {
        return view;
    }
    public void setView(String view) {
        this.view = view;
    }
    public Object getInputObject() {
        return input;
    }
    public void setInputObject(Object input) {
        this.input = input;
    }

    @Override
    public boolean equals(Object obj) {
        // For example, two inputs for the same view wrapping distinct NodeSummary objects with one
        // UUID are equal. An input with a null view is equal to nothing, not even itself.
        if (null != obj 
                && obj instanceof TableViewerInput){
            TableViewerInput ti = (TableViewerInput)obj;
            if (null != view 
                    && view.equals(ti.view)) {
                if (input == ti.input) {
                    return true;
                } else if (null != input) {
                    if (input instanceof NodeSummary 
                            && null != ti.input 
                            && ti.input instanceof NodeSummary ) {
                        return 
                        ((NodeSummary)input).getUuid().equals(((NodeSummary)ti.input).getUuid());
                    }
                }
            }
        }
        return false;
    }
    
    
}
