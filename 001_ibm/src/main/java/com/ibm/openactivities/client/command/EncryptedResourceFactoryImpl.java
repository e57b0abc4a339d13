package com.ibm.openactivities.client.command;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

public class EncryptedResourceFactoryImpl extends XMIResourceFactoryImpl {
	/**
	 * Creates an instance of the resource. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public Resource createResource(URI uri) {
		return new EncryptedResourceImpl(uri);
	}

}
