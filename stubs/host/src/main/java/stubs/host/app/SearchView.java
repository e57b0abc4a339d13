/*
 * Stand-in for the host platform's search box: offers the engines contributed to the extension point
 * com.ibm.rcp.search.engines whose enablement holds (an XML engine once for each of its locations),
 * and searches the typed words with the chosen one. A web-link engine opens its page; an XML engine's
 * results are listed with its labels, and a double click opens a result's link.
 */
package stubs.host.app;

import com.ibm.rcp.search.engines.data.SearchLocation;
import com.ibm.rcp.search.engines.data.SearchQuery;
import com.ibm.rcp.search.engines.results.SearchResult;
import com.ibm.rcp.search.engines.xml.IXMLFetchDriver;
import com.ibm.rcp.search.engines.xml.XMLSearchEngineDelegate;
import com.ibm.rcp.search.ui.ISearchResultLabelProvider;
import com.ibm.rcp.search.ui.SearchResultLabelProvider;
import com.ibm.rcp.search.ui.engines.WebLinkEngine;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class SearchView extends ViewPart {

	public static final String ID = "stubs.host.views.search"; //$NON-NLS-1$

	static final String EXTENSION_POINT = "com.ibm.rcp.search.engines"; //$NON-NLS-1$

	/** An engine at one of its locations (null for its first), as the box offers it. */
	private static class Choice {
		final String label;
		final Object engine;
		final String locationId;

		Choice(String label, Object engine, String locationId) {
			this.label = label;
			this.engine = engine;
			this.locationId = locationId;
		}
	}

	private final Map<IConfigurationElement, Object> engines = new HashMap<>();

	private final List<Choice> choices = new ArrayList<>();

	private Combo engineCombo;

	private Text searchText;

	private Label countLabel;

	private TableViewer results;

	private Object resultEngine;

	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(4, false));
		engineCombo = new Combo(parent, SWT.READ_ONLY);
		searchText = new Text(parent, SWT.SEARCH);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(searchText);
		Button search = new Button(parent, SWT.PUSH);
		search.setText("Search"); //$NON-NLS-1$
		countLabel = new Label(parent, SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).hint(120, SWT.DEFAULT).applyTo(countLabel);
		results = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION);
		GridDataFactory.fillDefaults().grab(true, true).span(4, 1).applyTo(results.getControl());
		results.setContentProvider(ArrayContentProvider.getInstance());
		results.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return label((SearchResult) element);
			}

			public Image getImage(Object element) {
				return resultEngine instanceof ISearchResultLabelProvider
						? ((ISearchResultLabelProvider) resultEngine).getDisplayImage((SearchResult) element) : null;
			}
		});
		results.addDoubleClickListener(event -> {
			SearchResult result = (SearchResult) ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (result != null && result.getUrl() != null)
				BrowserLauncher.getLauncher().launchURLasDefault(result.getUrl());
		});
		engineCombo.addListener(SWT.FocusIn, event -> loadEngines());
		searchText.addListener(SWT.FocusIn, event -> loadEngines());
		searchText.addListener(SWT.DefaultSelection, event -> search());
		search.addListener(SWT.Selection, event -> search());
		loadEngines();
	}

	/** Lists the engines whose enablement holds now, keeping the chosen one where it still is. */
	private void loadEngines() {
		String chosen = engineCombo.getText();
		choices.clear();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				if (!isEnabled(element))
					continue;
				Object engine = engines.get(element);
				if (engine == null) {
					engine = element.createExecutableExtension("class"); //$NON-NLS-1$
					engines.put(element, engine);
				}
				String name = element.getAttribute("name"); //$NON-NLS-1$
				SearchLocation[] locations = engine instanceof XMLSearchEngineDelegate ? ((XMLSearchEngineDelegate) engine).getLocations() : null;
				if (locations == null || locations.length == 0)
					choices.add(new Choice(name, engine, null));
				else
					for (SearchLocation location : locations) {
						if (location != SearchLocation.SEPARATOR && location.getId() != null)
							choices.add(new Choice(name + ": " + location.getLabel(), engine, location.getId())); //$NON-NLS-1$
					}
			} catch (CoreException e) {
				Platform.getLog(SearchView.class).log(e.getStatus());
			}
		}
		String[] items = new String[choices.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = choices.get(i).label;
		engineCombo.setItems(items);
		int index = engineCombo.indexOf(chosen);
		engineCombo.select(index < 0 ? 0 : index);
		engineCombo.getParent().layout();
	}

	/** An engine without enablement is always offered. */
	private boolean isEnabled(IConfigurationElement element) throws CoreException {
		IConfigurationElement[] enablement = element.getChildren("enablement"); //$NON-NLS-1$
		if (enablement.length == 0)
			return true;
		EvaluationContext context = new EvaluationContext(null, searchText.getText());
		context.setAllowPluginActivation(true);
		return ExpressionConverter.getDefault().perform(enablement[0]).evaluate(context) == EvaluationResult.TRUE;
	}

	private void search() {
		int index = engineCombo.getSelectionIndex();
		final String words = searchText.getText().trim();
		if (index < 0 || words.isEmpty())
			return;
		final Choice choice = choices.get(index);
		if (choice.engine instanceof WebLinkEngine) {
			WebLinkEngine engine = (WebLinkEngine) choice.engine;
			String link = engine.getLink(words);
			engine.search(words);
			show(choice.engine, List.of(new SearchResult(null, link, null, link, null, null)), "Opened"); //$NON-NLS-1$
			return;
		}
		if (!(choice.engine instanceof XMLSearchEngineDelegate))
			return;
		countLabel.setText("Searching..."); //$NON-NLS-1$
		new Job("Search " + choice.label) { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				XMLSearchEngineDelegate engine = (XMLSearchEngineDelegate) choice.engine;
				int pageSize = engine instanceof IXMLFetchDriver ? ((IXMLFetchDriver) engine).getPageSize() : 30;
				try {
					List<SearchResult> found = engine.search(new SearchQuery(words, choice.locationId, 0, pageSize), 0);
					int total = engine.getTotalCount();
					Display.getDefault().asyncExec(
							() -> show(engine, found, found.size() + (total < 0 ? "" : " of " + total) + " results")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return Status.OK_STATUS;
				} catch (Exception e) {
					Display.getDefault().asyncExec(() -> show(engine, List.of(), "Search failed")); //$NON-NLS-1$
					return new Status(IStatus.ERROR, "stubs.host", "Search failed", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}.schedule();
	}

	private void show(Object engine, List<SearchResult> found, String count) {
		if (results.getControl().isDisposed())
			return;
		resultEngine = engine;
		countLabel.setText(count);
		results.setInput(found);
	}

	/** The result's display values in the engine's order, on one line. */
	private String label(SearchResult result) {
		if (!(resultEngine instanceof ISearchResultLabelProvider))
			return result.getTitle();
		ISearchResultLabelProvider labels = (ISearchResultLabelProvider) resultEngine;
		StringBuilder text = new StringBuilder();
		for (int property : labels.getDisplayProperties()) {
			String value = property == SearchResultLabelProvider.LINE_BREAK || property == SearchResultLabelProvider.IMAGE
					|| property == SearchResultLabelProvider.SEPARATOR ? null : labels.getDisplayValue(result, property);
			if (value != null && !value.isBlank())
				text.append(text.length() == 0 ? "" : " | ").append(value.trim()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return text.toString();
	}

	public void setFocus() {
		searchText.setFocus();
	}
}
