/*
 * Drives the running plug-in end to end: the tests look up the frontend registered with
 * HIDTargetManager, feed it button bit masks and motion events, run plug-in commands through the
 * workbench handler service and open the preference page in a non-blocking dialog. Blocking
 * dialogs are answered by answer, a UI timer that finds their shell by title. Before each test
 * defaults restores the default bindings, and tests that change the hardware list put the old one
 * back in a finally block. Everything runs on the UI thread, with spin pumping events until
 * asynchronous results arrive.
 */
package com.talmetra.driver.spacenavigator;

import static com.talmetra.driver.spacenavigator.SpaceNavigatorFrontend.*;
import static com.talmetra.driver.spacenavigator.TestRunner.spin;
import static org.junit.Assert.*;

import com.talmetra.driver.spacenavigator.commands.SpaceNavigatorMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.ITargetCameraNavigation.NavigationMode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Before;
import org.junit.Test;

import stubs.device.SpaceMouse;
import stubs.host.Application.Camera;

/** One test a job of the plug-in, through the plug-in as the workbench started it. */
public class JobsTest {

	/**
	 * Command ids are the plug-in id plus ".commands." plus a short name, so execute("incSpeed")
	 * runs Activator.ID + ".commands.incSpeed".
	 */
	static final String CMD = Activator.ID + ".commands.";

	/**
	 * Looked up on every call rather than cached; the runner waits until this driver exists before
	 * any test starts.
	 */
	static SpaceNavigatorFrontend frontend() {
		return HIDTargetManager.getDefault().getFirstDriver(SpaceNavigatorFrontend.class);
	}

	static Camera camera() {
		// The navigation target handed to this frontend is cast to the host's Camera, whose
		// position and orientation arrays the tests read directly.
		return (Camera) HIDTargetManager.getDefault().requestCameraNavigation(frontend(), 0);
	}

	static void execute(String command) throws Exception {
		// The event argument is null; if the command is not defined, enabled or handled,
		// executeCommand throws and the test fails.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(CMD + command, null);
	}

	/** Presses and releases a button of the SpacePilot Pro, whose button bits follow SiButton's order. */
	static void press(SiButton button) {
		// Button bits follow SiButton's ordinals, so BUTTON_PLUS (ordinal 13) sends 1 << 13 =
		// 8192; the second call with 0 lifts every button, so the frontend sees a press edge and
		// then a release edge.
		frontend().handleButtons(System.currentTimeMillis(), 1 << button.ordinal());
		frontend().handleButtons(System.currentTimeMillis(), 0);
	}

	static PreferenceDialog openPage() {
		// The array of displayed ids holds only the plug-in's page, so the dialog shows that page
		// alone and it is the selected one.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, Preferences.ID, new String[] { Preferences.ID }, null);
		// With blocking on, open would run its own event loop until the dialog closed and the test
		// would never get control back.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Depth-first with each parent before its children, so get(0) is the first matching widget in
	 * tree order; a non-Composite control yields at most itself.
	 */
	static <T> List<T> widgets(Control control, Class<T> type) {
		List<T> res = new ArrayList<>();
		if (type.isInstance(control))
			res.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				res.addAll(widgets(child, type));
		return res;
	}

	static void pressButton(Control control, String text) {
		for (Button button : widgets(control, Button.class))
			if (button.getText().replace("&", "").equals(text)) {
				// Fires the Selection listeners directly without a real click; the empty Event
				// carries no details.
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
	}

	/** Once a shell with this title opens (a blocking dialog), presses its button with that text, or closes it. */
	static AtomicReference<Object> answer(String title, String button) {
		// Receives the shell's data, which for a JFace window is the Window itself; that is how a
		// test gets hold of a PreferenceDialog it did not open.
		AtomicReference<Object> found = new AtomicReference<>();
		// The timer is armed before the blocking call, and because timers run inside the dialog's
		// own event loop it can act while that call is still waiting.
		Display.getDefault().timerExec(50, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : Display.getDefault().getShells())
					if (shell.getText().equals(title) && shell.isVisible()) {
						found.set(shell.getData());
						if (button == null)
							shell.close();
						else
							pressButton(shell, button);
						return;
					}
				// No match yet: polls again in 50 ms, with no limit, so a dialog that never opens
				// leaves the timer running.
				Display.getDefault().timerExec(50, this);
			}
		});
		return found;
	}

	static List<String> windowMenu() {
		Shell shell = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		// The first top-level item whose text contains "Window" is used, which also matches a
		// mnemonic form; get throws when the menu bar has none.
		Menu menu = Arrays.stream(shell.getMenuBar().getItems()).filter(i -> i.getText().contains("Window")).findFirst().get().getMenu();
		// Show and Hide imitate opening and closing the menu, so that items filled in on show are
		// present while their texts are read.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> res = Arrays.stream(menu.getItems()).map(MenuItem::getText).toList();
		menu.notifyListeners(SWT.Hide, new Event());
		return res;
	}

	@Before
	public void defaults() {
		// Each test starts from the default button bindings, whatever earlier tests rebound.
		frontend().setDefaultBindings();
	}

	@Test
	public void startHandsTheFrontendItsDevicesAndBindings() {
		assertEquals("SpacePilot Pro", frontend().getHardware().get(0).getName());
		// assertSame requires that loading the model backend again yields the very instance the
		// frontend already holds.
		assertSame(ButtonController.loadModelBackend(PlatformUI.getWorkbench()), frontend().bindingManager);
		// The plus button's default command is incSpeed, which later tests rely on.
		assertEquals(CMD + "incSpeed", frontend().commands[SiButton.BUTTON_PLUS.ordinal()].getId());
	}

	@Test
	public void motionMovesTheCameraScaledForTheModeWithoutRotationWhenRotateIsOff() throws Exception {
		Camera camera = camera();
		float x = camera.position[0];
		SpaceMouse.deliver("motion 100 0 0 0 0 0");
		// The device event arrives asynchronously, so spin waits until the x position has changed.
		assertTrue(spin(() -> camera.position[0] != x));
		// Expected move: 100 axis units times the helicopter track scale times the default track
		// speed .25.
		assertEquals(SCALE_TRACK_HELICOPTER * 100 * .25f, camera.position[0] - x, 1e-6);
		execute("toggleRotate");
		float[] orientation = camera.orientation.clone();
		// After toggleRotate turns rotation off, rotation axes of 50 must leave the orientation
		// untouched.
		frontend().handleMotion(System.currentTimeMillis(), 0, 0, 0, 50, 50, 50);
		assertArrayEquals(orientation, camera.orientation, 0);
	}

	@Test
	public void boundButtonRunsItsCommandAndUnboundEscPostsAKey() {
		press(SiButton.BUTTON_PLUS);
		// Plus runs incSpeed, which scales the default .25 by 1.5 to .375.
		assertEquals(.375f, frontend().getTrackSpeed(), 1e-6);
		Shell shell = new Shell();
		Text text = new Text(shell, SWT.NONE);
		// A one-element array so the listener lambda can store the key code.
		int[] key = { 0 };
		text.addListener(SWT.KeyDown, e -> key[0] = e.keyCode);
		shell.open();
		shell.forceActive();
		text.setFocus();
		// Waits for focus so the posted key lands on this text field.
		spin(() -> Display.getDefault().getFocusControl() == text);
		// Esc has no command by default, so the frontend is expected to post an Esc key to the
		// focused control.
		press(SiButton.BUTTON_ESC);
		spin(() -> key[0] != 0);
		shell.dispose();
		assertEquals(SWT.ESC, key[0]);
	}

	@Test
	public void pressingAButtonBindsTheSelectedCommandToIt() {
		PreferenceDialog dialog = openPage();
		BindingModel model = ((Preferences) dialog.getSelectedPage()).buttonController.getBindingModel();
		// Selecting decSpeed in the model is what a later device button press binds to.
		model.setSelectedElement(model.getBindings().stream().filter(e -> e.getId().equals(CMD + "decSpeed")).findFirst().get());
		// The confirmation opened by the binding is closed unanswered; told proves that it
		// appeared.
		AtomicReference<Object> told = answer(I18N.NEW_BUTTON_BINDING.value(), null);
		press(SiButton.BUTTON_1);
		dialog.close();
		assertNotNull(told.get());
		assertEquals(CMD + "decSpeed", frontend().commands[SiButton.BUTTON_1.ordinal()].getId());
		// Exactly one ButtonBinding may exist for button 1 after rebinding, so no older binding
		// for it remains.
		assertEquals(1, Arrays.stream(frontend().bindingManager.getBindings())
				.filter(b -> b instanceof ButtonBinding && ((ButtonBinding) b).getButton() == SiButton.BUTTON_1).count());
		assertTrue(frontend().getRightButtons().get().stream()
				.anyMatch(m -> m.getButton() == SiButton.BUTTON_1 && m.getCommandName().equals("Decrease Speed")));
		// The tree element's trigger sequence formats as the button's label, "1".
		assertTrue(model.getBindings().stream().anyMatch(e -> e.getId().equals(CMD + "decSpeed") && e.getTriggerSequence().format().equals("1")));
	}

	@Test
	public void pageShowsTreeTablesAndFieldsOrANoticeForNoneOrSeveralDevices() {
		PreferenceDialog dialog = openPage();
		Control page = ((Preferences) dialog.getSelectedPage()).getControl();
		Tree tree = widgets(page, Tree.class).get(0);
		assertTrue(tree.getItemCount() > 10);
		// Two clicks on the category column must leave it sorted descending, which the next lines
		// check against a reverse-sorted copy.
		tree.getColumn(2).notifyListeners(SWT.Selection, new Event());
		tree.getColumn(2).notifyListeners(SWT.Selection, new Event());
		List<String> categories = Arrays.stream(tree.getItems()).map(i -> i.getText(2)).toList();
		assertEquals(SWT.DOWN, tree.getSortDirection());
		assertEquals(categories.stream().sorted((a, b) -> b.compareTo(a)).toList(), categories);
		// Two tables and two spinners are expected on the page when a device is present.
		assertEquals(2, widgets(page, Table.class).size());
		assertEquals(2, widgets(page, Spinner.class).size());
		dialog.close();
		// The current list is kept so that the finally block can restore it.
		List<SpaceNavigatorHW> hardware = frontend().getHardware();
		try {
			// With no hardware the page shows a notice label instead of its controls.
			frontend().setHardware(List.of());
			dialog = openPage();
			assertTrue(widgets(dialog.getShell(), CLabel.class).stream().anyMatch(l -> l.getText()
					.equals("No navigation device detected. Connect your navigation device and restart CityEngine.")));
			dialog.close();
			// Two devices make the page ask first, so answer closes that "3D Mouse" dialog, and
			// the first device stays selected.
			frontend().setHardware(List.of(SpaceNavigatorHW.forDevice(0xC626), SpaceNavigatorHW.forDevice(0xC629)));
			AtomicReference<Object> told = answer("3D Mouse", null);
			openPage().close();
			assertNotNull(told.get());
			assertEquals("SpacePilot Pro", frontend().getSelectedHardware().getName());
		} finally {
			frontend().setHardware(hardware);
		}
	}

	@Test
	public void okSavesCancelRestoresAndRestoreDefaultsResets() {
		// Setting 2 before the page opens makes 2 the value that Cancel goes back to.
		frontend().getFieldInfo(F_TRACK_SPEED).trySet(2f);
		PreferenceDialog dialog = openPage();
		frontend().getFieldInfo(F_TRACK_SPEED).trySet(3f);
		frontend().setMapping(SiButton.BUTTON_PLUS, null);
		pressButton(dialog.getShell(), "Cancel");
		assertEquals(2f, frontend().getTrackSpeed(), 0);
		assertEquals(CMD + "incSpeed", frontend().commands[SiButton.BUTTON_PLUS.ordinal()].getId());
		dialog = openPage();
		// Armed in advance to click OK on the confirmation that Restore Defaults opens.
		answer(I18N.RESTORE_BUTTON_DEFAULTS.value(), "OK");
		frontend().setMapping(SiButton.BUTTON_PLUS, frontend().commands[SiButton.BUTTON_MINUS.ordinal()]);
		frontend().setMapping(SiButton.BUTTON_ESC, frontend().commands[SiButton.BUTTON_MINUS.ordinal()]);
		// Restore Defaults resets the speed to .25, unbinds Esc and rebinds plus to incSpeed.
		pressButton(dialog.getShell(), "Restore Defaults");
		assertEquals(.25f, frontend().getTrackSpeed(), 0);
		assertNull(frontend().commands[SiButton.BUTTON_ESC.ordinal()]);
		// An unbound button is stored as an empty string under its enum name.
		assertEquals("", Activator.getDefault().getPreferenceStore().getString(SiButton.BUTTON_ESC.name()));
		assertEquals(CMD + "incSpeed", frontend().commands[SiButton.BUTTON_PLUS.ordinal()].getId());
		frontend().setMapping(SiButton.BUTTON_PLUS, frontend().commands[SiButton.BUTTON_MINUS.ordinal()]);
		pressButton(dialog.getShell(), "Apply and Close");
		// Apply and Close stores the command id under the button's enum name, here BUTTON_PLUS
		// mapped to decSpeed.
		assertEquals(CMD + "decSpeed", Activator.getDefault().getPreferenceStore().getString(SiButton.BUTTON_PLUS.name()));
	}

	@Test
	public void settingsAreStoredAndReadBackClampedAtTheNextStart() {
		frontend().getFieldInfo(F_ROT_SPEED).trySet(3f);
		frontend().getFieldInfo(F_ZOOM_DIR).trySet(ZoomDirection.FORWARD_BACKWARD);
		// trySet writes through to the preference store at once.
		assertEquals(3f, Activator.getDefault().getPreferenceStore().getFloat(F_ROT_SPEED), 0);
		// 9 is written straight to the store, above the limit, to check clamping on read.
		Activator.getDefault().getPreferenceStore().setValue(F_TRACK_SPEED, 9f);
		SpaceNavigatorFrontend next = new SpaceNavigatorFrontend();
		assertEquals(3f, next.getRotSpeed(), 0);
		// The stored 9 comes back clamped to the maximum track speed of 4.
		assertEquals(4f, next.getTrackSpeed(), 0);
		assertEquals(ZoomDirection.FORWARD_BACKWARD, next.getZoomDirection());
	}

	@Test
	public void speedCommandsScaleBothSpeedsWithinTheLimits() throws Exception {
		execute("incSpeed");
		// Each speed command scales both speeds: .25 * 1.5 = .375.
		assertEquals(.375f, frontend().getRotSpeed(), 1e-6);
		execute("decSpeed");
		// decSpeed multiplies by .75: .375 * .75 = .28125.
		assertEquals(.28125f, frontend().getTrackSpeed(), 1e-6);
		frontend().getFieldInfo(F_ROT_SPEED).trySet(3.5f);
		execute("incSpeed");
		// 3.5 * 1.5 = 5.25 is clamped to the maximum of 4.
		assertEquals(4f, frontend().getRotSpeed(), 0);
	}

	@Test
	public void navigationModeCommandsSetTheMode() throws Exception {
		for (NavigationMode mode : NavigationMode.values()) {
			// Command ids are the lower-case mode name plus "Mode", for example "cameraMode" for
			// CAMERA.
			execute(mode.name().toLowerCase() + "Mode");
			assertEquals(mode, frontend().getNavigationMode());
		}
	}

	@Test
	public void toggleCommandsFlipRotateAndPanZoom() throws Exception {
		execute("toggleRotate");
		execute("togglePanZoom");
		// Starting from the defaults, one toggle each leaves both rotate and pan/zoom off.
		assertFalse(frontend().getRotate());
		assertFalse(frontend().getPanZoom());
	}

	@Test
	public void showPreferencesOpensThePluginsPage() throws Exception {
		// Armed first because showPreferences opens a blocking dialog; the timer closes it and
		// keeps the dialog from the shell's data.
		AtomicReference<Object> shown = answer("Preferences", null);
		execute("showPreferences");
		assertTrue(((PreferenceDialog) shown.get()).getSelectedPage() instanceof Preferences);
	}

	@Test
	public void menuButtonOpensThePopupWhoseItemsFollowAndSetTheFrontend() throws Exception {
		AtomicReference<Menu> shown = new AtomicReference<>();
		Listener listener = e -> shown.set((Menu) e.widget);
		// A display filter sees the Show event of any menu, so it catches the popup that the menu
		// button opens.
		Display.getDefault().addFilter(SWT.Show, listener);
		// Only camera and object modes are allowed for this test, so the popup must show at least
		// one mode entry disabled.
		HIDTargetManager.getDefault().setNavigationTarget(camera(), EnumSet.of(NavigationMode.CAMERA, NavigationMode.OBJECT));
		try {
			// Only a press is sent, with no release, so the button counts as held while the popup
			// is open.
			frontend().handleButtons(System.currentTimeMillis(), 1 << SiButton.BUTTON_MENU.ordinal());
			assertTrue(spin(() -> shown.get() != null));
			Menu popup = shown.get();
			// The popup's first item follows the rotate flag, both when opened and after
			// toggleRotate changes it.
			assertTrue(popup.getItem(0).getSelection());
			execute("toggleRotate");
			assertFalse(popup.getItem(0).getSelection());
			// This submenu entry sets both track and rotation speed to .8.
			popup.getItem(3).getMenu().getItem(1).notifyListeners(SWT.Selection, new Event());
			assertEquals(.8f, frontend().getTrackSpeed(), 0);
			assertEquals(.8f, frontend().getRotSpeed(), 0);
			assertFalse(popup.getItem(5).getMenu().getItem(2).isEnabled());
			popup.setVisible(false);
			// After the popup closes, the frontend must clear its held-button state.
			assertTrue(spin(() -> frontend().buttonState == 0));
		} finally {
			Display.getDefault().removeFilter(SWT.Show, listener);
			// All modes are allowed again so that later tests are unaffected.
			HIDTargetManager.getDefault().setNavigationTarget(camera(), EnumSet.allOf(NavigationMode.class));
		}
	}

	@Test
	public void windowMenuHasThe3DMouseSubmenuOnlyWithADevice() {
		assertTrue(windowMenu().contains("3D Mouse"));
		List<SpaceNavigatorHW> hardware = frontend().getHardware();
		Menu menu = new Menu(new Shell(), SWT.DROP_DOWN);
		try {
			frontend().setHardware(List.of());
			// With an empty hardware list both contributions must add no items to the menu.
			new SpaceNavigatorMenu.SpaceNavigatorSeparator().fill(menu, 0);
			new SpaceNavigatorMenu().fill(menu, 0);
			assertEquals(0, menu.getItemCount());
		} finally {
			frontend().setHardware(hardware);
			// Disposing the shell also disposes the menu created on it.
			menu.getShell().dispose();
		}
	}
}
