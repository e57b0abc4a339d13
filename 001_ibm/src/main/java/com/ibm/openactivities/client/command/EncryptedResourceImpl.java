package com.ibm.openactivities.client.command;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.AESCipherImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * The XMI resource of the offline command set, kept encrypted on disk: it is written and read
 * through an AES cipher.
 */
public class EncryptedResourceImpl extends XMIResourceImpl {
	private static final String KEY = "com.ibm.openactivities.client.command";

	public EncryptedResourceImpl(URI uri) {
		super(uri);
		try {
			AESCipherImpl cipher = new AESCipherImpl(KEY);
			getDefaultSaveOptions().put(Resource.OPTION_CIPHER, cipher);
			getDefaultLoadOptions().put(Resource.OPTION_CIPHER, cipher);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
