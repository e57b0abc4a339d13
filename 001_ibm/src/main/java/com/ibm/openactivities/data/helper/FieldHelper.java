/*
 * Converts between field-family nodes and Field values, and groups flat node lists into parents
 * with their fields. NodeSummaryToFieldConverter chooses the Field subclass from the summary's
 * completed-state number, which holds the field type. FieldToNodeConverter goes the other way and
 * writes that type into the completed state of a new field-family ActivityNode. Both process
 * methods use the same grouping pass: each non-field node is followed by its fields, and those are
 * attached with loadFields.
 */
package com.ibm.openactivities.data.helper;

import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldDateValue;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.FieldPersonValue;
import com.ibm.openactivities.data.FieldTextValue;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeSummary;

import java.util.ArrayList;
import java.util.List;

public class FieldHelper {
	public static class NodeSummaryToFieldConverter {
		private Field _field;
		
		public NodeSummaryToFieldConverter ( NodeSummary summary ) throws IllegalArgumentException {
			if (! summary.isField() ) {
				throw new IllegalArgumentException( "NodeSummary must be of FIELD faimly" );
			}
			Field f = null;
			String alias = summary.getNodeAlias();
			// For field nodes the completed state carries the field type; a number matching no
			// case leaves f null, so getField returns null.
			switch( summary.getCompletedState() ) {
			case Field.FieldType.DATE: // date
				f = new FieldDateValue( alias, summary.getDueDate() );
				break;
			case Field.FieldType.PERSON: // person
				f = new FieldPersonValue( alias, summary.getAssignedTo() );
				break;
			case Field.FieldType.URI: // uri
				f = new FieldUriValue( alias, summary.getName(), summary.getContentUri() );
				break;
			case Field.FieldType.TEXT: // text
				FieldTextValue ftv = new FieldTextValue( alias, summary.getDescription(), summary.getDescriptionMimeType() );
				ftv.setContentUri( summary.getDescriptionUri() );
				ftv.setContentMimeType( summary.getDescriptionMimeType() );
				ftv.setContentSize( summary.getDescriptionSize() );
				f = ftv;
				break;
			case Field.FieldType.FILE: // file
				FieldFileValue ffv = new FieldFileValue( alias );
				ffv.setContentUri( summary.getContentUri() );
				ffv.setContentMimeType( summary.getContentMimeType() );
				ffv.setContentSize( summary.getContentSize() );
				f = ffv;
				break;
			}
			// Common attributes are copied only when a type matched; created is copied only when
			// non-null, so the field keeps its own value otherwise.
			if (f != null) {
				if (summary.getCreated() != null) {
					f.setCreated( summary.getCreated() );
				}
				f.setUuid( summary.getUuid() );
				f.setPosition( summary.getPosition() );
				f.setHidden( summary.isHidden() );
			}
			this._field = f;
		}
		
		public Field getField() {
			return _field;
		}
	}
	
	public static class FieldToNodeConverter {
		private ActivityNode _activityNode;
		
		public FieldToNodeConverter ( Field field, Node node, MemberStamp lastModified ) {
			// node and lastModified are dereferenced below as well, so both must be non-null.
			if ( field == null || field.getName() == null ) {
				throw new IllegalArgumentException( "Field name must not be null" );
			}
			ActivityNode n = new ActivityNode();
			n.setFamily( NodeSummary.NodeFamily.FIELD ); // field family
			n.setType( "application/activityfield" );
			String uuid = field.getUuid();
			n.setUuid( uuid );
			// The field uuid serves as both the uuid and the exid of the node.
			n.setExid( uuid );
			n.setNodeAlias( field.getName() );
			n.setPosition( field.getPosition() );
			n.setCreated( field.getCreated() );
			n.setLastModified( lastModified );
			n.setLastAccessed( lastModified.getDate() );
			n.setHidden( field.isHidden() );
			int type = field.getType();
			n.setCompletedState( type );
			n.setParentUuid( node.getUuid() );
      n.setPrivate( node.isPrivate() );
			n.setPermissions( node.getPermissions() );
      n.setActivityUuid( node.getActivityUuid() );
			// The placeholder name stays unless a URI field supplies a title.
			n.setName( " " ); // Dummy name
			switch( type ) {
			case Field.FieldType.DATE: // date
				n.setDueDate( ((FieldDateValue) field).getDateValue() );
				break;
			case Field.FieldType.PERSON: // person
				n.setAssignedTo( ((FieldPersonValue) field).getPersonValue() );
				break;
			case Field.FieldType.TEXT: // text
				// Short text goes to the description, and the content attributes are copied
				// alongside it.
				n.setDescription( ((FieldTextValue) field).getShortText() );
				n.setDescriptionMimeType( ((FieldTextValue) field).getShortTextMimeType() );
				// Set the content as well.
				n.setContentMimeType( ((FieldFileValue) field).getContentMimeType() );
				n.setContentSize( ((FieldFileValue) field).getContentSize() );
				n.setContentUri( ((FieldFileValue) field).getContentUri() );
				break;
			case Field.FieldType.FILE: // file
				n.setContentMimeType( ((FieldFileValue) field).getContentMimeType() );
				n.setContentSize( ((FieldFileValue) field).getContentSize() );
				n.setContentUri( ((FieldFileValue) field).getContentUri() );
				break;
			case Field.FieldType.URI: // uri
				if ( ((FieldUriValue) field).getUriTitle() != null ) {
					n.setName( ((FieldUriValue) field).getUriTitle() );
				}
				n.setContentUri( ((FieldUriValue) field).getUriValue() );
				break;
			}
			_activityNode = n;
		}

		public ActivityNode getFieldNode() {
			return _activityNode;
		}
	}
	
  public static NodeSummary[] processNodeSummaryFields( List<NodeSummary> nodes ) {
    // A null or empty list gives an empty array; a single node is returned as is, without
    // loadFields being called on it.
    if( nodes == null || nodes.size() == 0) {
      return new NodeSummary[ 0 ];
    } else if( nodes.size() == 1 ) {
      return nodes.toArray( new NodeSummary[nodes.size()] );
    }
    
    List<NodeSummary> resultNodes = new ArrayList<NodeSummary>( nodes.size() );
    
    int nodesIdx = 0;
    while( nodesIdx < nodes.size() ) {
      boolean done = false;
      NodeSummary node = null;
      List<NodeSummary> fields = new ArrayList<NodeSummary>();
      
      // The first element of a group is always taken. A non-field becomes the parent, and later
      // fields whose parent uuid equals its uuid are collected. Any other node ends the group. For
      // example, [A, a1, a2, B, b1] gives A with [a1, a2] and B with [b1]. Fields that come before
      // a parent are collected into that parent's group, so [f1, A, a1] gives A with [f1, a1].
      while( !done && nodesIdx < nodes.size() ) {
        NodeSummary nextNode = nodes.get( nodesIdx );
        // A field with a null parent uuid throws NullPointerException here once a parent is set.
        if( node == null || (nextNode.isField() && nextNode.getParentUuid().equals( node.getUuid() )) ) {
          if( nextNode.isField() ) {
            fields.add( nodes.get( nodesIdx ) );
          } else {
            node = nextNode;
          }
          
          nodesIdx++;
        } else {
          done = true;
        }
      }
      
      // A group made only of fields has no parent, so those fields are dropped from the result.
      if( node != null ) {
        node.loadFields( fields );
        resultNodes.add( node );
      }
    }
    
    return( resultNodes.toArray( new NodeSummary[resultNodes.size()] ) );
  }
  
	public static Node[] processNodeFields( List<Node> nodes ) {
		if( nodes == null || nodes.size() == 0) {
			return new Node[ 0 ];
		} else if( nodes.size() == 1 ) {
			return nodes.toArray( new Node[nodes.size()] );
		}
		
		List<Node> resultNodes = new ArrayList<Node>( nodes.size() );
		
		int nodesIdx = 0;
		while( nodesIdx < nodes.size() ) {
			boolean done = false;
			Node node = null;
			List<Node> fields = new ArrayList<Node>();
			
			while( !done && nodesIdx < nodes.size() ) {
				Node nextNode = nodes.get( nodesIdx );
				// Same grouping rule as for summaries: the first element is always taken, then
				// only fields whose parent uuid matches the current parent.
				if( node == null || (nextNode.isField() && nextNode.getParentUuid().equals( node.getUuid() )) ) {
					if( nextNode.isField() ) {
						fields.add( nodes.get( nodesIdx ) );
					} else {
						node = nextNode;
					}
					
					nodesIdx++;
				} else {
					done = true;
				}
			}
			
			// A trailing run of fields with no parent is dropped here.
			if( node != null ) {
				node.loadFields( fields );
				resultNodes.add( node );
			}
		}
		
		return( resultNodes.toArray( new Node[resultNodes.size()]) );
	}
}
