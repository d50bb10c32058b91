/*
 * Builds the 3D mouse menus: a cascade item and separators added to a parent menu, plus the popup
 * used by the context command. createPopup fills a menu with Rotate and Pan/Zoom check items bound
 * to the frontend's boolean fields, a speed submenu with three presets, and a navigation mode
 * submenu. Radio items call the static setSpeed and setMode methods of this class by name through
 * reflection. Menu-shown listeners refresh the radio selections from the frontend's state each
 * time a submenu opens.
 */
package com.talmetra.driver.spacenavigator.commands;

import com.talmetra.driver.spacenavigator.Activator;
import com.talmetra.driver.spacenavigator.I18N;
import com.talmetra.driver.spacenavigator.SpaceNavigatorFrontend;

import java.lang.reflect.Method;
import java.util.EnumSet;

import org.corebounce.adapters.BooleanAdapter;
import org.corebounce.rcp.Log;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.ITargetCameraNavigation.NavigationMode;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.NumberUtilities;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class SpaceNavigatorMenu extends ContributionItem {
	/**
	 * Shared logger, used when a reflective menu action fails.
	 */
	static final Log log = Activator.getDefault().log;

	public SpaceNavigatorMenu() {
		super();
	}

	public SpaceNavigatorMenu(final String id) {
		super(id);
	}

	/*
	 * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.Menu, int)
	 */
	public void fill(final Menu parent, final int index) {

		// Only the first frontend with non-empty hardware gets a cascade, because the early return
		// stops the loop; if there is no such frontend, the parent gets no item.
		for (SpaceNavigatorFrontend frontend : HIDTargetManager.getDefault().getDrivers(SpaceNavigatorFrontend.class)) {
			if (!frontend.getHardware().isEmpty()) {

				// Uses DROP_DOWN style because this menu hangs off a cascade item; the context
				// command uses POP_UP instead.
				final Menu popup = createPopup(parent.getShell(), frontend, SWT.DROP_DOWN);

				final MenuItem item = new MenuItem(parent, SWT.CASCADE);
				item.setMenu(popup);
				item.setText(I18N._3D_MOUSE.value());

				return;
			}
		}
	}

	/**
	 * Adds one separator per frontend with hardware, so two such frontends yield two separators
	 * while fill above adds only one cascade.
	 */
	public static class SpaceNavigatorSeparator extends ContributionItem {

		/*
		 * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.Menu, int)
		 */
		public void fill(final Menu parent, final int index) {

			for (SpaceNavigatorFrontend frontend : HIDTargetManager.getDefault().getDrivers(SpaceNavigatorFrontend.class)) {
				if (!frontend.getHardware().isEmpty()) {
					createItem(parent, null, SWT.SEPARATOR);
				}
			}
		}
	}

	/**
	 * A null shell falls back to the active workbench shell; the caller owns the returned menu,
	 * and ShowSpaceNavigatorMenu disposes its copy after it hides.
	 */
	static /*package*/Menu createPopup(Shell shell, final SpaceNavigatorFrontend frontend, final int style) {

		if (shell == null) {
			shell = WorkbenchUtilities.getActiveShell();
		}

		final Menu popup = new Menu(shell, style);

		((BooleanAdapter)frontend.getFieldInfo(SpaceNavigatorFrontend.F_ROTATE).getAdapter()).register(createItem(popup, "Rotate", SWT.CHECK));
		((BooleanAdapter)frontend.getFieldInfo(SpaceNavigatorFrontend.F_PAN_ZOOM).getAdapter()).register(createItem(popup, "Pan/Zoom", SWT.CHECK));
		// The two check items above are registered with the boolean adapters of F_ROTATE and
		// F_PAN_ZOOM, the same fields ToggleStateCommand flips.
		createItem(popup, null, SWT.SEPARATOR);

		// Speed
		final Menu speedMenu = new Menu(popup);
		// Each radio item calls the like-named static method below through reflection, so renaming
		// setSpeedSlow, setSpeedMid or setSpeedFast makes the item fail at click time, and that
		// failure is logged, not thrown.
		createItem(speedMenu, I18N.SLOW.value(), SWT.RADIO, frontend, "setSpeedSlow");
		createItem(speedMenu, I18N.MID.value(), SWT.RADIO, frontend, "setSpeedMid");
		createItem(speedMenu, I18N.FAST.value(), SWT.RADIO, frontend, "setSpeedFast");
		speedMenu.addMenuListener(new MenuListener() {
			@Override public void menuShown(MenuEvent menuevent) {
				// Selection is recomputed on every show by an exact float comparison of
				// getAvgSpeed with 0.25, 0.8 and 4.0; any other value, such as 1.2, leaves all
				// three unselected. Indices 0 to 2 follow the creation order above.
				speedMenu.getItem(0).setSelection(frontend.getAvgSpeed() == 0.25f);
				speedMenu.getItem(1).setSelection(frontend.getAvgSpeed() == 0.8f);
				speedMenu.getItem(2).setSelection(frontend.getAvgSpeed() == 4.0f);
			}
			@Override public void menuHidden(MenuEvent menuevent) { }
		});

		createItem(popup, I18N.OVERALL_SPEED.value(), SWT.CASCADE).setMenu(speedMenu);
		createItem(popup, null, SWT.SEPARATOR);

		// Modes
		final Menu modeMenu = new Menu(popup);
		createItem(modeMenu, NavigationMode.CAMERA.toString(), SWT.RADIO, frontend, "setModeCamera");
		createItem(modeMenu, NavigationMode.OBJECT.toString(), SWT.RADIO, frontend, "setModeObject");
		createItem(modeMenu, NavigationMode.HELICOPTER.toString(), SWT.RADIO, frontend, "setModeHelicopter");

		// Items for modes outside the allowed set are disabled. The set is read once here, so a
		// later change is not reflected in an existing popup.
		final EnumSet<NavigationMode> allowedNavigationModes = HIDTargetManager.getDefault().getAllowedNavigationModes();
		modeMenu.getItem(0).setEnabled(allowedNavigationModes.contains(NavigationMode.CAMERA));
		modeMenu.getItem(1).setEnabled(allowedNavigationModes.contains(NavigationMode.OBJECT));
		modeMenu.getItem(2).setEnabled(allowedNavigationModes.contains(NavigationMode.HELICOPTER));

		modeMenu.addMenuListener(new MenuListener() {
			@Override public void menuShown(MenuEvent menuevent) {
				// Indices 0, 1 and 2 follow the creation order CAMERA, OBJECT, HELICOPTER, so
				// reordering the createItem calls means updating these lines and the enable
				// checks.
				modeMenu.getItem(0).setSelection(frontend.getNavigationMode() == NavigationMode.CAMERA);
				modeMenu.getItem(1).setSelection(frontend.getNavigationMode() == NavigationMode.OBJECT);
				modeMenu.getItem(2).setSelection(frontend.getNavigationMode() == NavigationMode.HELICOPTER);
			}
			@Override public void menuHidden(MenuEvent menuevent) { }
		});

		createItem(popup, "Navigation Mode", SWT.CASCADE).setMenu(modeMenu);


		return popup;
	}

	/**
	 * Each speed preset gives track and rotation speed the same value. The speed submenu compares
	 * getAvgSpeed with these same three numbers, so values here and there must stay equal.
	 */
	public static void setSpeedSlow(final SpaceNavigatorFrontend frontend) {
		frontend.getFieldInfo(SpaceNavigatorFrontend.F_TRACK_SPEED).trySet(NumberUtilities.valueOf(0.25f));
		frontend.getFieldInfo(SpaceNavigatorFrontend.F_ROT_SPEED).trySet(NumberUtilities.valueOf(0.25f));
	}

	public static void setSpeedMid(final SpaceNavigatorFrontend frontend) {
		frontend.getFieldInfo(SpaceNavigatorFrontend.F_TRACK_SPEED).trySet(NumberUtilities.valueOf(0.8f));
		frontend.getFieldInfo(SpaceNavigatorFrontend.F_ROT_SPEED).trySet(NumberUtilities.valueOf(0.8f));
	}

	public static void setSpeedFast(final SpaceNavigatorFrontend frontend) {
		frontend.getFieldInfo(SpaceNavigatorFrontend.F_TRACK_SPEED).trySet(NumberUtilities.valueOf(4.0f));
		frontend.getFieldInfo(SpaceNavigatorFrontend.F_ROT_SPEED).trySet(NumberUtilities.valueOf(4.0f));
	}

	/**
	 * The mode setters are reached by reflection from the mode submenu, so they must stay static
	 * and take exactly one SpaceNavigatorFrontend; the lookup names that parameter type and invoke
	 * passes a null target.
	 */
	public static void setModeCamera(final SpaceNavigatorFrontend frontend) {
		frontend.getFieldInfo(SpaceNavigatorFrontend.F_NAVIGATION_MODE).trySet(NavigationMode.CAMERA);
	}

	public static void setModeObject(final SpaceNavigatorFrontend frontend) {
		frontend.getFieldInfo(SpaceNavigatorFrontend.F_NAVIGATION_MODE).trySet(NavigationMode.OBJECT);
	}

	public static void setModeHelicopter(final SpaceNavigatorFrontend frontend) {
		frontend.getFieldInfo(SpaceNavigatorFrontend.F_NAVIGATION_MODE).trySet(NavigationMode.HELICOPTER);
	}

	/**
	 * Callers pass null text for separators, which take no label.
	 */
	private static MenuItem createItem(final Menu menu, final String text, final int style) {
		final MenuItem item = new MenuItem(menu, style);
		if (text != null) {
			item.setText(text);
		}
		return item;
	}

	/** Creates an item that, when selected, invokes the named static method of this class with the frontend. */
	private static MenuItem createItem(final Menu menu, final String text, final int style, final SpaceNavigatorFrontend frontend, final String method) {
		final MenuItem item = new MenuItem(menu, style);
		if (text != null) {
			item.setText(text);
		}
		item.addSelectionListener(new DefaultSelectionListener() {
			public void widgetSelected(SelectionEvent selectionevent) {
				try {
					// The method is looked up again on every selection; a missing name or any
					// exception from the call is caught as Throwable and logged as severe, so the
					// menu stays usable.
					final Method m = ClassUtilities.getMethod(SpaceNavigatorMenu.class, method, SpaceNavigatorFrontend.class);
					m.invoke(null, frontend);
				}
				catch (Throwable t) {
					log.severe("Could not invoke '" + method + "'", t);
				}
			}
		});
		return item;
	}
}
