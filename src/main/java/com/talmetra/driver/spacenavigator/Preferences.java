/*
 * Provides an Eclipse preference page for binding workbench commands to buttons on a navigation
 * device and editing that device's camera settings. init creates the ButtonController, and
 * createContents needs it, so init must run first. createContents builds a filterable, sortable
 * three-column tree over the controller's binding model and, when a SpaceNavigatorFrontend driver
 * is present, snapshots that driver's mappings and settings and adds left and right button tables.
 * Selecting a tree row puts every frontend driver into capture for that element, and resetCapture
 * ends it. performCancel replays the snapshot into the binding manager and the drivers, while
 * performOk saves each driver's current bindings.
 */
package com.talmetra.driver.spacenavigator;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IRowAdapter;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IntList;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.ITargetCameraNavigation;
import org.corebounce.util.ClassUtilities;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.BindingManager;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeyBinding;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.commands.ICommandImageService;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.keys.IBindingService;

/**
 * The page is its own IElementComparer, installed with viewer.setComparer(this) in createTree, so
 * the tree's hash lookup matches elements by identity.
 */
public class Preferences extends PreferencePage implements IWorkbenchPreferencePage, IElementComparer {

	public static final String ID = IDUtilities.id(Preferences.class);

	/**
	 * Sets the tree's preferred height in rows: with an item height of 20 px the heightHint
	 * becomes 7 * 20 = 140 px.
	 */
	private static final int ITEMS_TO_SHOW = 7;

	/**
	 * These indices must match the order in which createTree creates its TreeColumns and the cases
	 * in BindingElementLabelProvider.
	 */
	private static final int COMMAND_NAME_COLUMN = 0;
	private static final int BUTTON_COLUMN = 1;
	private static final int CATEGORY_COLUMN = 2;
	/**
	 * Sets how many sort keys BindingModelComparator starts with and bounds the loop in
	 * BindingElementLabelProvider.getText.
	 */
	static int NUM_OF_COLUMNS = 3;

	/**
	 * Filled by createConfigTable only when the first driver reports at least one hardware device;
	 * otherwise they stay empty.
	 */
	private final Managed<TableViewer> configTableLeftUI = new Managed<TableViewer>();
	private final Managed<TableViewer> configTableRightUI = new Managed<TableViewer>();

	private final Managed<FilteredTree> filteredTree = new Managed<FilteredTree>();

	private PatternFilter patternFilter;

	/**
	 * Created in init; createContents, the tree listeners and applyData all reach it, so none of
	 * them may run before init.
	 */
	ButtonController buttonController;
	ICommandImageService commandImageService;

	/**
	 * Snapshot taken in createContents and replayed by performCancel; with no frontend driver the
	 * list stays empty and the other saved fields keep their Java defaults (0, false, null).
	 */
	private List<ButtonCommandMapping> savedMappings = new ArrayList<ButtonCommandMapping>();
	private float savedTrackSpeed;
	private float savedRotSpeed;
	private boolean savedReverseAxes;
	private SpaceNavigatorFrontend.ZoomDirection savedZoomDirection;
	private ITargetCameraNavigation.NavigationMode savedNavigationMode;
	private boolean savedPanZoom;
	private boolean savedRotate;

	@Override
	protected Control createContents(final Composite parent) {
		// Three-column grid: the help text and the tree span all three columns, and the device
		// group underneath supplies its own three-column row.
		Composite res = new Composite(parent, SWT.NONE);
		GridLayout layout0 = new GridLayout(3, false);
		layout0.marginWidth = 0;
		res.setLayout(layout0);

		final Text textLabelCMD = new Text(res, SWT.READ_ONLY | SWT.WRAP);
		textLabelCMD.setText(I18N.IN_ORDER_TO_BIND_A_COMMAND_TO_A_BUTTON_SELECT_THE_COMMAND_BELOW_AND_PRESS_THE_DESIRED_BUTTON_ON_THE_NAVIGATION_DEVICE.value());
		final GridData gd1 = new GridData(GridData.FILL_HORIZONTAL, SWT.DEFAULT, true, false, 3, 1);
		textLabelCMD.setLayoutData(gd1);

		patternFilter = new PatternFilter();

		createTree(res);

		// JFace requires the content provider before the input, so this call must follow
		// createTree.
		filteredTree.get().getViewer().setInput(buttonController.getBindingModel());

		// Only the first driver feeds the snapshot and the tables; performCancel later restores
		// the snapshot to every driver.
		SpaceNavigatorFrontend frontend = HIDTargetManager.getDefault().getFirstDriver(SpaceNavigatorFrontend.class);

		// remember the current settings so that cancel can restore them
		if (frontend != null) {
			savedMappings.clear();
			// Left and right mappings go into one list, left first; performCancel does not need to
			// tell them apart.
			CollectionUtilities.addAll(savedMappings, frontend.getLeftButtons().get());
			CollectionUtilities.addAll(savedMappings, frontend.getRightButtons().get());
			savedTrackSpeed = frontend.getTrackSpeed();
			savedRotSpeed = frontend.getRotSpeed();
			savedReverseAxes = frontend.getReverseAxes();
			savedZoomDirection = frontend.getZoomDirection();
			savedNavigationMode = frontend.getNavigationMode();
			savedRotate = frontend.getRotate();
			savedPanZoom = frontend.getPanZoom();

			Group group = new Group(res, SWT.NONE);
			GridLayout layout = new GridLayout(3, false);
			layout.marginWidth = 0;
			layout.horizontalSpacing = 0;
			group.setLayout(layout);
			GridData data = new GridData(GridData.FILL_BOTH);
			group.setLayoutData(data);
			group.setText(I18N.COMMAND_AND_CAMERA_MAPPING.value(frontend.getSelectedHardware().getName()));


			// With no hardware, an info label spanning all three columns replaces the tables and
			// the device image.
			if (frontend.getHardware().isEmpty()) {
				CLabel infoLabel = new CLabel(group, SWT.NONE);
				infoLabel.setText(I18N.NO_NAVIGATION_DEVICE_DETECTED_CONNECT_YOUR_NAVIGATION_DEVICE_AND_RESTART.value("CityEngine"));
				infoLabel.setImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/info.png"));
				infoLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL, SWT.DEFAULT, true, false, 3, 1));

			} else {
				// Creation order sets grid placement: left table, device image, right table fill
				// the group's three columns in turn.
				createConfigTable(frontend, group, configTableLeftUI, frontend.getLeftButtons());

				CLabel label = new CLabel(group, SWT.CENTER);
				label.setImage(frontend.getSelectedHardware().getImage());
				label.setLayoutData(new GridData(SWT.DEFAULT, GridData.FILL_VERTICAL, false, true, 1, 1));
				label.setBackground(SWTUtilities.WHITE);

				createConfigTable(frontend, group, configTableRightUI, frontend.getRightButtons());

				// Input fields generated for the frontend follow the tables in the same group.
				ObjectAdapterFactory.createInputFields(group, frontend);
			}
		}


		applyDialogFont(res);

		// Clears capture on every driver when the parent goes away, so a closed page cannot leave
		// a driver waiting to bind a button.
		parent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				resetCapture();
			}

		});

		return res;
	}

	/**
	 * Builds a read-only two-column table over the given mapping list: column 0 shows the button,
	 * every other index the command name. createRow returns null and set ignores values, so rows
	 * cannot be added or edited through the table.
	 */
	private void createConfigTable(final SpaceNavigatorFrontend frontend, Composite parent, Managed<TableViewer> configTableUI, ListAdapter<ButtonCommandMapping> buttons) {

		configTableUI.set(new TableViewer(parent, SWT.V_SCROLL));
		Flags spec = new Flags(Flags.Flag.NO_ROW_EDIT);
		spec.set(Flags.Flag.ROW_ADAPTER, new IRowAdapter<ButtonCommandMapping>() {

			@Override
			public ButtonCommandMapping createRow(ButtonCommandMapping prototype) {
				return null;
			}

			@Override
			public String getString(List<ButtonCommandMapping> root, ButtonCommandMapping row,
					int columnIdx) {
				return getValue(root, row, columnIdx).toString();
			}

			@Override
			public Object getValue(List<ButtonCommandMapping> root, ButtonCommandMapping row,
					int columnIdx) {
				// Any column index other than 0 falls through to the command name.
				if (columnIdx == 0) {
					return row.getButton();
				}
				return row.getCommandName();
			}

			@Override
			public Object getLeadValue(List<ButtonCommandMapping> rootList, ButtonCommandMapping leadRow,
					int columnIdx) {
				if (columnIdx == 0) {
					return leadRow.getButton();
				}
				return leadRow.getCommandName();
			}

			@Override
			public Flags getFlags(int columnIdx) {
				return new Flags(Flags.Flag.GUI_READONLY);
			}

			@Override
			public String getName(int columnIdx) {
				return (columnIdx == 0) ? I18N.BUTTON.value() : I18N.COMMAND.value();
			}

			@Override
			public int getNumColumns() {
				return 2;
			}

			@Override
			public Class<?> getType(int columnIdx) {
				return (columnIdx == 0) ? SiButton.class : ClassUtilities.CLS_String;
			}

			@Override
			public int getWidth(int columnIdx, boolean proposal) {
				// Fixed widths of 60 px for the button column and 170 px for the command column.
				return (columnIdx == 0) ? 60 : 170;
			}

			@Override
			public void set(List<ButtonCommandMapping> rootList, ButtonCommandMapping row,
					int columnIdx, Object value) {}

			@Override
			public void setColumnNames(String[] names) {}

			@Override
			public Font getFont(ButtonCommandMapping row, int columnIdx) {
				return null;
			}

			@Override
			public String getTooltipText(ButtonCommandMapping row, int columnIdx) {
				return null;
			}

			@Override
			public String getColumnWidthKey(int columnIdx) {
				// Both tables use this same anonymous class, so they share width keys such as
				// "col_width.<class name>.1".
				return "col_width." + getClass().getName() + "." + columnIdx;
			}

			@Override
			public String getRefFile() {
				return null;
			}

		});
		// Binds the table to the adapter's list using the read-only, no-row-edit spec.
		buttons.register(configTableUI.get(), spec);
		configTableUI.get().getTable().setLayoutData(new GridData(GridData.FILL_BOTH));

	}

	/**
	 * Creates the filtered command tree.
	 * @param parent
	 *
	 */
	private void createTree(Composite parent) {

		// Replaces the filter created in createContents; the field ends up holding the one
		// actually passed to the FilteredTree.
		patternFilter = new PatternFilter();
		// SWT.SINGLE keeps at most one selected row, which the selection listener relies on when
		// it takes only the first element; the final true asks FilteredTree for its newer look.
		filteredTree.set(new FilteredTree(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER, patternFilter, true));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		filteredTree.get().setLayout(layout);

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalSpan = 3;

		filteredTree.get().setLayoutData(gridData);

		final TreeViewer viewer = filteredTree.get().getViewer();

		// Hash lookup calls this page's hashCode(Object) and equals(Object, Object), which compare
		// by identity.
		viewer.setUseHashlookup(true);
		viewer.setComparer(this);

		Tree tree = viewer.getTree();
		tree.setHeaderVisible(true);
		// Increase preferred height
		if (tree.getLayoutData() instanceof GridData) {
			GridData gd = (GridData)tree.getLayoutData();
			int height = tree.getItemHeight();
			if (height > 1) {
				gd.heightHint = ITEMS_TO_SHOW * height;
			}
		}

		// One comparator instance is shared by all three ResortColumn listeners, so every header
		// click changes the same sort order.
		BindingModelComparator comparator = new BindingModelComparator();
		viewer.setComparator(comparator);

		TreeColumn column1 = new TreeColumn(tree, SWT.LEFT, COMMAND_NAME_COLUMN);
		column1.setText(I18N.COMMAND.value());
		tree.setSortColumn(column1);
		// The comparator starts ascending, so the first arrow shows SWT.UP on the command column.
		tree.setSortDirection(comparator.isAscending() ? SWT.UP : SWT.DOWN);
		column1.addSelectionListener(new ResortColumn(comparator, column1, viewer, COMMAND_NAME_COLUMN));

		TreeColumn column2 = new TreeColumn(tree, SWT.LEFT, BUTTON_COLUMN);
		column2.setText(I18N.BUTTON_KEY.value());
		column2.addSelectionListener(new ResortColumn(comparator, column2, viewer, BUTTON_COLUMN));

		TreeColumn column3 = new TreeColumn(tree, SWT.LEFT, CATEGORY_COLUMN);
		column3.setText(I18N.CATEGORY.value());
		column3.addSelectionListener(new ResortColumn(comparator, column3, viewer, CATEGORY_COLUMN));

		viewer.setContentProvider(new ModelContentProvider());
		viewer.setLabelProvider(new BindingElementLabelProvider());

		// set global styles
		filteredTree.get().getPatternFilter().setIncludeLeadingWildcard(true);

		// Apply widths for columns
		TreeColumn[] columns = viewer.getTree().getColumns();
		// Indexing by the column constants works only because each TreeColumn was created at
		// exactly that index.
		columns[COMMAND_NAME_COLUMN].setWidth(240);
		columns[BUTTON_COLUMN].setWidth(130);
		columns[CATEGORY_COLUMN].setWidth(130);

		// notify model on selection change
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// An empty selection yields null, which clears the model's selection and passes
				// capture(null) to each driver, the same as resetCapture.
				ModelElement selectedElement = (ModelElement)((IStructuredSelection)event.getSelection())
						.getFirstElement();
				buttonController.getBindingModel().setSelectedElement(selectedElement);
				// Capture is started on every registered driver, not only the first one used for
				// the tables.
				for (SpaceNavigatorFrontend frontend : HIDTargetManager.getDefault().getDrivers(SpaceNavigatorFrontend.class)) {
					frontend.capture(selectedElement);
				}
			}
		});

		// keep the viewer in sync with the model
		IPropertyChangeListener changeListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent event) {
				// Only the selectedElement branch checks that the source is the binding model; the
				// modelObject branch needs a BindingElement source, and the other branches act on
				// the property name alone.
				if (event.getSource() == buttonController.getBindingModel()
						&& "selectedElement".equals(event.getProperty())) {

					// translate element to selection
					Object newValue = event.getNewValue();
					// A null new value becomes a null selection, which clears the tree's
					// selection.
					IStructuredSelection selection = newValue == null ? null
							: new StructuredSelection(newValue);
					viewer.setSelection(selection, true);

				} else if (event.getSource() instanceof BindingElement
						&& "modelObject".equals(event.getProperty())) {
					// Only the changed element's row is re-labelled; the remaining branches
					// refresh, add or remove rows.
					viewer.update(event.getSource(), null);
				} else if ("bindings".equals(event.getProperty())) {
					viewer.refresh();
				} else if ("bindingAdd".equals(event.getProperty())) {
					viewer.add(buttonController.getBindingModel(), event.getNewValue());
				} else if ("bindingRemove".equals(event.getProperty())) {
					viewer.remove(event.getNewValue());
				} else if ("bindingFilter".equals(event.getProperty())) {
					viewer.refresh();
				}
			}
		};
		// The listener is registered on the controller, so model events raised after this point
		// keep the tree in step.
		buttonController.addPropertyChangeListener(changeListener);
	}

	@Override
	public void init(IWorkbench workbench) {
		// The workbench calls init before creating the page's controls, which gives createContents
		// a controller to use.
		buttonController = new ButtonController();
		buttonController.init(workbench);

		// The image service supplies command icons for the command-name column in
		// BindingElementLabelProvider.
		commandImageService = WorkbenchUtilities.getService(
				workbench, ICommandImageService.class);
	}

	@Override
	public void applyData(Object data) {
		if (data instanceof ModelElement) {
			// Goes through the model, whose selectedElement event then moves the tree selection
			// through the change listener.
			buttonController.getBindingModel().setSelectedElement((ModelElement)data);
		}
		if (data instanceof Binding) {
			if (filteredTree != null) {
				// A Binding with no matching element in the model's map leaves the selection
				// unchanged; the ParameterizedCommand case below works the same way with the
				// command map.
				BindingElement element = buttonController.getBindingModel().getBindingToElement().get(data);
				if (element != null) {
					StructuredSelection selection = new StructuredSelection(element);
					filteredTree.get().getViewer().setSelection(selection, true);
				}
			}
		}
		if (data instanceof ParameterizedCommand) {
			BindingElement element = buttonController.getBindingModel().getCommandToElement().get(data);
			if (element != null) {
				StructuredSelection selection = new StructuredSelection(element);
				filteredTree.get().getViewer().setSelection(selection, true);
			}
		}
	}

	@Override
	public boolean performCancel() {
		// Restoration runs only when the superclass agrees to cancel.
		final boolean res = super.performCancel();
		if (res) {
			// Every ButtonBinding is removed before the snapshot is re-added, so bindings created
			// while the page was open do not survive a cancel.
			BindingManager manager = ButtonController
					.loadModelBackend(WorkbenchUtilities.getWorkbench());
			for (final Binding binding : manager.getBindings()) {
				if (binding instanceof ButtonBinding) {
					manager.removeBinding(binding);
				}
			}

			for (ButtonCommandMapping mapping : savedMappings) {
				// Mappings without a command get no binding here, yet the driver loop below still
				// passes them on with a null command.
				if (mapping.getCommand() != null) {
					manager.addBinding(new ButtonBinding(manager, mapping.getTrigger(), mapping.getCommand().getId()));
				}
			}

			// Each driver gets every saved mapping and setting and then saves, so its stored state
			// matches the snapshot taken when the page opened.
			for (SpaceNavigatorFrontend frontend : HIDTargetManager.getDefault().getDrivers(SpaceNavigatorFrontend.class)) {
				for (ButtonCommandMapping mapping : savedMappings) {
					frontend.setMapping(mapping.getButton(), mapping.getCommand());
				}
				frontend.setTrackSpeed(savedTrackSpeed);
				frontend.setRotSpeed(savedRotSpeed);
				frontend.setReverseAxes(savedReverseAxes);
				frontend.setZoomDirection(savedZoomDirection);
				frontend.setNavigationMode(savedNavigationMode);
				frontend.setRotate(savedRotate);
				frontend.setPanZoom(savedPanZoom);
				frontend.saveBindings();
			}
		}
		return res;
	}

	@Override
	public boolean performOk() {
		// Saves the current bindings of every driver before the superclass finishes OK.
		for (SpaceNavigatorFrontend frontend : HIDTargetManager.getDefault().getDrivers(SpaceNavigatorFrontend.class)) {
			frontend.saveBindings();
		}
		return super.performOk();
	}

	@Override
	protected final void performDefaults() {
		final String message = I18N.RESTORE_BUTTON_DEFAULTS.value();
		final String info = I18N.THIS_WILL_RESTORE_ALL_BUTTONS_TO_THE_DEFAULT_SETTINGS_AND_REMOVE_ANY_USER_CHANGES_ARE_YOU_SURE_YOU_WANT_TO_DO_THIS.value();
		// If the user declines, only super.performDefaults runs and the bindings are left as they
		// are.
		if (MessageDialog.open(MessageDialog.CONFIRM, getShell(), message, info, SWT.SHEET)) {
			try {
				// Redraw is off while defaults are applied and turned back on in finally, even if
				// the reset throws.
				filteredTree.get().setRedraw(false);
				// BusyIndicator runs the reset synchronously on the UI thread and shows a busy
				// cursor for as long as it takes.
				BusyIndicator.showWhile(filteredTree.get().getViewer().getTree().getDisplay(), new Runnable() {
					@Override
					public void run() {
						buttonController.setDefaultBindings(WorkbenchUtilities.getService(
								WorkbenchUtilities.getWorkbench(), IBindingService.class));
					}
				});
			} finally {
				filteredTree.get().setRedraw(true);
			}
		}
		super.performDefaults();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {

			SpaceNavigatorFrontend frontend = HIDTargetManager.getDefault().getFirstDriver(SpaceNavigatorFrontend.class);
			// The notice appears only with more than one device; the ID is shown as upper-case
			// hex, so an ID of 255 reads "FF".
			if (frontend != null && frontend.getHardware().size() > 1) {
				MessageDialog.open(MessageDialog.INFORMATION, this.getShell(), this.getTitle(),
						I18N.MULTIPLE_DEVICES_DETECTED_CONFIGURATION_SHOWN_FOR.value(frontend.getSelectedHardware().getName(), Long.toHexString(frontend.getSelectedHardware().getDevID()).toUpperCase()), SWT.SHEET);
			}
			// remove bindings from tree viewer input
			BindingManager manager = ButtonController.loadModelBackend(WorkbenchUtilities.getWorkbench());
			for (Binding binding : manager.getBindings())
				if (binding instanceof KeyBinding)
					manager.removeBinding(binding);

			// restore key bindings
			for (Binding binding : WorkbenchUtilities.getService(WorkbenchUtilities.getWorkbench(), IBindingService.class).getBindings())
				if (binding instanceof KeyBinding)
					manager.addBinding(binding);

			// The refresh rebuilds the model from the updated manager so the tree shows the
			// current key bindings.
			buttonController.getBindingModel().refresh();
		}
		// Runs on both show and hide, so the page never opens or closes with a driver still
		// capturing.
		resetCapture();
	}

	/**
	 * Passing null to capture ends capture on each driver.
	 */
	void resetCapture() {
		for (SpaceNavigatorFrontend frontend : HIDTargetManager.getDefault().getDrivers(SpaceNavigatorFrontend.class)) {
			frontend.capture(null);
		}
	}

	/* helpers */

	/**
	 * for widgets identity does count
	 */
	@Override
	public boolean equals(Object a, Object b) {
		// Two distinct elements with equal content stay separate tree items.
		return a == b;
	}

	@Override
	public int hashCode(Object element) {
		// Identity hash, consistent with the identity equals above.
		return ClassUtilities.identityHashCode(element);
	}


	/**
	 * Orders tree rows by several columns: the primary column first, the rest as tie-breakers in
	 * list order.
	 */
	private final static class BindingModelComparator extends ViewerComparator {

		/**
		 * Column indices in priority order; the constructor fills it with [0, 1, 2].
		 */
		private IntList sortColumns = new IntList();
		private boolean ascending = true;

		public BindingModelComparator() {
			for (int i = 0; i < NUM_OF_COLUMNS; i++) {
				sortColumns.add(i);
			}
		}

		public int getSortColumn() {
			return sortColumns.getFirst();
		}

		/**
		 * Moves the chosen column to the front: from [0, 1, 2], setSortColumn(2) gives [2, 0, 1];
		 * the current first column returns at once.
		 */
		public void setSortColumn(int sortColumn) {
			if (sortColumn == getSortColumn()) {
				return;
			}
			sortColumns.remove(sortColumn);
			sortColumns.addFirst(sortColumn);
		}

		public boolean isAscending() {
			return ascending;
		}

		public void setAscending(boolean ascending) {
			this.ascending = ascending;
		}

		/**
		 * The first column whose texts differ decides the order; descending negates the final
		 * result, so every tie-breaker is reversed too.
		 */
		@Override
		public final int compare(Viewer viewer, Object e1, Object e2) {

			int rc = 0;
			for (int column : sortColumns.toSimpleArray()) {
				rc = compareColumn(viewer, e1, e2, column);
				if (rc != 0) {
					break;
				}
			}
			// With rc = -3 and ascending false the method returns 3.
			return ascending ? rc : -rc;
		}

		/**
		 * Compares the label provider's column texts with the ViewerComparator's string
		 * comparator; a null text or a label provider that is not an ITableLabelProvider counts as
		 * equal.
		 */
		private int compareColumn(Viewer viewer, Object e1, Object e2, int column) {
			if (((TreeViewer)viewer).getLabelProvider() instanceof ITableLabelProvider) {
				ITableLabelProvider ila = (ITableLabelProvider)((TreeViewer)viewer).getLabelProvider();
				String c1 = ila.getColumnText(e1, column);
				String c2 = ila.getColumnText(e2, column);
				if (c1 != null && c2 != null) {
					return getComparator().compare(c1, c2);
				}
			}
			return 0;
		}
	}


	/**
	 * Clicking the current sort column flips the direction; clicking another column makes it
	 * primary and keeps the direction.
	 */
	private static final class ResortColumn extends SelectionAdapter {

		private final BindingModelComparator comparator;
		private final TreeColumn treeColumn;
		private final TreeViewer viewer;
		private final int column;

		ResortColumn(BindingModelComparator comparator, TreeColumn treeColumn, TreeViewer viewer, int column) {
			this.comparator = comparator;
			this.treeColumn = treeColumn;
			this.viewer = viewer;
			this.column = column;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			if (comparator.getSortColumn() == column) {
				comparator.setAscending(!comparator.isAscending());
				viewer.getTree().setSortDirection(comparator.isAscending() ? SWT.UP : SWT.DOWN);
			} else {
				// Only the arrow moves to the new column; its direction stays as it was.
				viewer.getTree().setSortColumn(treeColumn);
				comparator.setSortColumn(column);
			}
			try {
				// Redraw is paused during the refresh and restored in finally, even if the refresh
				// fails.
				viewer.getTree().setRedraw(false);
				viewer.refresh();
			} finally {
				viewer.getTree().setRedraw(true);
			}
		}
	}


	/* label provider impl */
	class BindingElementLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * Images created through this manager live as long as the provider and are released when
		 * it is disposed.
		 */
		private final LocalResourceManager localResourceManager = new LocalResourceManager(
				JFaceResources.getResources());

		@Override
		public final void dispose() {
			super.dispose();
			// Releases every command image this provider created.
			localResourceManager.dispose();
		}

		/*
		 * Provide single value label for legacy/compatibility.
		 */
		@Override
		public String getText(Object element) {
			// Falls back to LabelProvider.getText when the command name is null.
			String text = getColumnText(element, COMMAND_NAME_COLUMN);
			if (text == null)
				text = super.getText(element);
			StringBuffer buffer = new StringBuffer(text);
			// Appends columns 1 through NUM_OF_COLUMNS - 2; with 3 columns only the button text is
			// added, giving for example "Save" plus a space and the trigger text.
			for (int i = 1; i < NUM_OF_COLUMNS - 1; i++) {
				text = getColumnText(element, i);
				if (text != null)
					buffer.append(' ').append(text);
			}
			return buffer.toString();
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Every element handed to this provider must be a BindingElement, otherwise the cast
			// throws.
			BindingElement bindingElement = (BindingElement)element;
			switch (columnIndex) {
			case COMMAND_NAME_COLUMN:
				return bindingElement.getName();
			case BUTTON_COLUMN:
				TriggerSequence triggerSequence = bindingElement.getTriggerSequence();
				// An unbound element shows an empty string rather than null, so the comparator
				// still compares it.
				return triggerSequence == null ? "" : triggerSequence.format();
			case CATEGORY_COLUMN:
				return bindingElement.getCategory();
			default:
				return null;
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			BindingElement bindingElement = (BindingElement)element;

			switch (columnIndex) {
			case COMMAND_NAME_COLUMN:
				String id = bindingElement.getId();
				// Only the command-name column carries an icon, and a command without a registered
				// descriptor gets none.
				ImageDescriptor imageDescriptor = commandImageService.getImageDescriptor(id);
				if (imageDescriptor == null) {
					return null;
				}
				try {
					return localResourceManager.createImage(imageDescriptor);
				} catch (DeviceResourceException e) {
					String message = I18N.PROBLEM_RETRIEVING_IMAGE_FOR_A_COMMAND.value(id);
					Log.log(IStatus.ERROR, Activator.ID, message, e);
					return null;
				}
			default:
				return null;
			}
		}
	}

	/* content provider impl */

	static class ModelContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getChildren(Object parent) {
			// The tree is flat: the binding model's bindings are its only children, and any other
			// element has none.
			if (parent instanceof BindingModel)
				return ((BindingModel)parent).getBindings().toArray();
			return ClassUtilities.EMPTY_ObjectA;
		}

		@Override
		public Object getParent(Object element) {
			// Every element passed here must be a ModelElement.
			return ((ModelElement)element).getParent();
		}

		@Override
		public boolean hasChildren(Object parent) {
			// Only the binding model itself reports children.
			return parent instanceof BindingModel;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Delegates so the model given to setInput supplies the top-level rows.
			return getChildren(inputElement);
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	// list label provider

	static class ListLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			// Every element passed here must be a ModelElement; its name is the label.
			return ((ModelElement)element).getName();
		}
	}

}
