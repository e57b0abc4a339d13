/*
 * Builds a page with three text fields for server, user name and password, fills them from the
 * first contributed IPreference's stored settings, and on OK hands the entered values to every
 * contributed IPreference. The contributions are loaded from the extension registry in init, so
 * init must run before createContents. The fields exist only after createContents, which must run
 * before performOk. The page closes on OK only if every contribution accepts.
 */
package com.ibm.lconn.client.base.common.preferences;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.preferences.extention.IPreference;
import com.ibm.lconn.client.service.Activator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The Connections preference page: the server URL, user name and password, which every
 * contributed IPreference stores.
 */
public class ConnectionPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	public static final String EXTENSION_POINT = "com.ibm.openactivities.client.common.service.connectionPreferences"; //$NON-NLS-1$

	private final List<IPreference> preferences = new ArrayList<IPreference>();
	private Text server;
	private Text user;
	private Text password;

	/** @return the server the administrator's policy names, or "" */
	public static String getDefaultServerUrl() {
		return AccountsHelper.defaultServer == null ? "" : AccountsHelper.defaultServer; //$NON-NLS-1$
	}

	/** @return the policy's auth type, else form-based login */
	public static String getDefaultAuthType() {
		// Falls back only when the policy default is null; an empty policy value is returned as it
		// is.
		return AccountsHelper.defaultAuthType == null ? "J2EE-FORM" : AccountsHelper.defaultAuthType; //$NON-NLS-1$
	}

	public void init(IWorkbench workbench) {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				// Each extension's "class" attribute is instantiated; one that fails is skipped
				// and its message shown as the page error, so the rest still load.
				preferences.add((IPreference) e.createExecutableExtension("class")); //$NON-NLS-1$
			} catch (CoreException ex) {
				setErrorMessage(ex.getMessage());
			}
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		// Only the first contribution supplies the initial values; with none, stored is null and
		// every field starts empty.
		Map<String, String> stored = preferences.isEmpty() ? null : preferences.get(0).getConnectionSettingFromStore();
		server = field(c, Activator.getResourceString("str.lconn.preference.server"), SWT.BORDER, stored, "serverPref"); //$NON-NLS-1$ //$NON-NLS-2$
		user = field(c, Activator.getResourceString("str.lconn.preference.user"), SWT.BORDER, stored, "userPref"); //$NON-NLS-1$ //$NON-NLS-2$
		password = field(c, Activator.getResourceString("str.lconn.preference.password"), SWT.BORDER | SWT.PASSWORD, stored, "passwordPref"); //$NON-NLS-1$ //$NON-NLS-2$
		return c;
	}

	private static Text field(Composite parent, String label, int style, Map<String, String> stored, String key) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A null map or missing key becomes "", since SWT's Text.setText rejects null.
		String value = stored == null ? null : stored.get(key);
		text.setText(value == null ? "" : value); //$NON-NLS-1$
		return text;
	}

	@Override
	public boolean performOk() {
		boolean ok = true;
		for (IPreference p : preferences) {
			// &= does not short-circuit, so every contribution gets the values even after one
			// refuses; results true, false, true give false. Arguments go as user, password,
			// server, the order performOkay declares.
			ok &= p.performOkay(user.getText(), password.getText(), server.getText());
		}
		return ok;
	}
}
