/*
 * Turns raw input from a 3D mouse into camera navigation and workbench commands, and keeps its
 * user settings in plugin preferences. Motion reports go into handleMotion, which scales them by
 * navigation mode, speed and axis options. The scaled values are stored in the tx..rz fields and
 * then read on the SWT thread by motionHandler, which passes them to HIDTargetManager. Button
 * reports go into handleButtons, which compares them with the last state to find presses and
 * releases. Each button is then run as its bound command from the commands array, posted as a
 * synthetic key event, or, while capture is set, bound to the captured element.
 */
package com.talmetra.driver.spacenavigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.ListAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IModelProvider;
import org.corebounce.math.MathUtilities;
import org.corebounce.rcp.preferences.PluginPreferences;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.SWTAsyncExecOnce;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.IHIDDriver;
import org.corebounce.ui.hid.ITargetCameraNavigation;
import org.corebounce.util.NumberUtilities;
import org.corebounce.util.SystemInfo;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.BindingManager;
import org.eclipse.jface.bindings.keys.KeyBinding;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.IHandlerService;

public class SpaceNavigatorFrontend extends AdaptableHelper implements IHIDDriver, IModelProvider<SpaceNavigatorFrontend> {

	public final static String F_ROT_SPEED = "Rotational Speed";
	public final static String F_TRACK_SPEED = "Translation Speed";
	public final static String F_REVERSE = "Reverse all Axes";
	public final static String F_ZOOM_DIR = "Zoom Direction";
	public final static String F_NAVIGATION_MODE = "Navigation Mode";
	public final static String F_PAN_ZOOM = "Pan/Zoom";
	public final static String F_ROTATE = "Rotate";

	/**
	 * Allowed range for both speeds. The constructor, addSpeed and mulSpeed clamp values to it.
	 */
	private final static float MIN_SPEED = 0.05f;
	private final static float MAX_SPEED = 4f;

	/**
	 * Static table pairing buttons with command ids. Some buttons share a command: BUTTON_1,
	 * BUTTON_PANEL and BUTTON_MENU all point to the menu command.
	 */
	static final B2C[] DEFAULT_BINDINGS = {
		new B2C(SiButton.BUTTON_1, "com.talmetra.driver.spacenavigator.commands.menu"),
		new B2C(SiButton.BUTTON_2, "org.corebounce.lib3d2.action.frameselection"),
		new B2C(SiButton.BUTTON_FIT, "org.corebounce.lib3d2.action.frameselection"),
		new B2C(SiButton.BUTTON_F, "org.corebounce.lib3d2.action.frameall"),
		new B2C(SiButton.BUTTON_T, "org.corebounce.lib3d2.action.topview"),
		new B2C(SiButton.BUTTON_L, "org.corebounce.lib3d2.action.frontview"),
		new B2C(SiButton.BUTTON_R, "org.corebounce.lib3d2.action.sideview"),
		new B2C(SiButton.BUTTON_2D, "com.talmetra.driver.spacenavigator.commands.toggleRotate"),
		new B2C(SiButton.BUTTON_PANEL, "com.talmetra.driver.spacenavigator.commands.menu"),
		new B2C(SiButton.BUTTON_MENU, "com.talmetra.driver.spacenavigator.commands.menu"),
		new B2C(SiButton.BUTTON_PLUS, "com.talmetra.driver.spacenavigator.commands.incSpeed"),
		new B2C(SiButton.BUTTON_MINUS, "com.talmetra.driver.spacenavigator.commands.decSpeed"),
		new B2C(SiButton.BUTTON_ISO, "org.corebounce.lib3d2.action.perspective") };

	/**
	 * A motion report is dropped when it is older than this, measured against the smallest report
	 * latency seen so far (see timeOffset).
	 */
	final static long DROP_EVENT_LATENCY_MS = 250L;
	/**
	 * Per-mode multipliers for raw axis values, chosen in handleMotion by currentNavigationMode.
	 * Helicopter translation is 8 times finer than object or camera translation (.01 against .08),
	 * and helicopter zoom is 5 times finer (.01 against .05).
	 */
	final static float SCALE_TRACK_OBJECT = .08f;
	final static float SCALE_ROT_OBJECT = .05f;
	final static float SCALE_ZOOM_OBJECT = .05f;

	final static float SCALE_TRACK_CAMERA = .08f;
	final static float SCALE_ROT_CAMERA = .05f;
	final static float SCALE_ZOOM_CAMERA = .05f;

	final static float SCALE_TRACK_HELICOPTER = .01f;
	final static float SCALE_ROT_HELICOPTER = .05f;
	final static float SCALE_ZOOM_HELICOPTER = .01f;

	/**
	 * While this is non-null, the next button press binds that button to this element instead of
	 * running a command.
	 */
	ModelElement capture;
	/**
	 * Bound command per button, or null when the button is unbound. setMapping writes it by
	 * SiButton ordinal, and the button handlers read it by ButtonTrigger ordinal.
	 */
	ParameterizedCommand[] commands = new ParameterizedCommand[SiButton.valuesro().length];
	BindingManager bindingManager;
	/**
	 * Bitmask of the buttons reported down in the previous report. handleButtons compares each new
	 * report with it to find changes.
	 */
	int buttonState;
	/**
	 * Stays NoHardware until setHardware receives a non-empty list.
	 */
	SpaceNavigatorHW selectedHardware = new NoHardware();
	List<SpaceNavigatorHW> hardware = Collections.emptyList();

	/**
	 * Rebuilt by updateBindings from the selected hardware's left and right buttons. Each
	 * adapter's getFromModel returns the live list.
	 */
	List<ButtonCommandMapping> leftMappings = new ArrayList<>();
	List<ButtonCommandMapping> rightMappings = new ArrayList<>();

	ListAdapter<ButtonCommandMapping> leftAdapter = new ListAdapter<>() {
		@Override
		protected ButtonCommandMapping createRow(ButtonCommandMapping data) {
			return null;
		}

		@Override
		protected List<ButtonCommandMapping> getFromModel() {
			return leftMappings;
		}
	};

	ListAdapter<ButtonCommandMapping> rightAdapter = new ListAdapter<>() {
		@Override
		protected ButtonCommandMapping createRow(ButtonCommandMapping data) {
			return null;
		}

		@Override
		protected List<ButtonCommandMapping> getFromModel() {
			return rightMappings;
		}
	};

	/**
	 * These initial values are the defaults registered by the constructor, and setDefaultSettings
	 * restores the same values.
	 */
	private float trackSpeed = .25f;
	private float rotSpeed = .25f;
	private boolean reverse = false;

	public static enum ZoomDirection {
		UP_DOWN("Up and Down"), FORWARD_BACKWARD("Forward and Backward");

		private String label;

		private ZoomDirection(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private ZoomDirection zoomDirection = ZoomDirection.UP_DOWN;

	/**
	 * navigationMode is the mode the user chose. currentNavigationMode is the mode actually used,
	 * which motionHandler may replace with an allowed mode.
	 */
	ITargetCameraNavigation.NavigationMode navigationMode = ITargetCameraNavigation.NavigationMode.HELICOPTER;
	ITargetCameraNavigation.NavigationMode currentNavigationMode = ITargetCameraNavigation.NavigationMode.HELICOPTER;
	private boolean rotate = true;
	private boolean panZoom = true;

	/**
	 * The getter and setter carry the same field name, which pairs them as one adaptable field.
	 */
	@AdaptableField(name = F_TRACK_SPEED, min = MIN_SPEED, max = MAX_SPEED, digits = 2, prefix = "00")
	public float getTrackSpeed() {
		return trackSpeed;
	}

	@AdaptableField(name = F_TRACK_SPEED, min = MIN_SPEED, max = MAX_SPEED, digits = 2)
	void setTrackSpeed(float trackSpeed) {
		this.trackSpeed = trackSpeed;
		PluginPreferences.get(Activator.getDefault()).setValue(F_TRACK_SPEED, trackSpeed);
		PluginPreferences.save(Activator.getDefault());
	}

	@AdaptableField(name = F_ROT_SPEED, min = MIN_SPEED, max = MAX_SPEED, digits = 2, prefix = "01")
	public float getRotSpeed() {
		return rotSpeed;
	}

	@AdaptableField(name = F_ROT_SPEED, min = MIN_SPEED, max = MAX_SPEED, digits = 2)
	void setRotSpeed(float rotSpeed) {
		this.rotSpeed = rotSpeed;
		PluginPreferences.get(Activator.getDefault()).setValue(F_ROT_SPEED, rotSpeed);
		PluginPreferences.save(Activator.getDefault());
	}

	@AdaptableField(name = F_REVERSE, prefix = "10")
	boolean getReverseAxes() {
		return reverse;
	}

	@AdaptableField(name = F_REVERSE)
	void setReverseAxes(boolean reverse) {
		this.reverse = reverse;
		PluginPreferences.get(Activator.getDefault()).setValue(F_REVERSE, this.reverse);
		PluginPreferences.save(Activator.getDefault());
	}

	@AdaptableField(name = F_ZOOM_DIR, prefix = "11")
	ZoomDirection getZoomDirection() {
		return zoomDirection;
	}

	@AdaptableField(name = F_ZOOM_DIR)
	void setZoomDirection(ZoomDirection zoomDirection) {
		this.zoomDirection = zoomDirection;
		// Stored as the enum constant name so the constructor can read it back with valueOf.
		PluginPreferences.get(Activator.getDefault()).setValue(F_ZOOM_DIR, zoomDirection.name());
		PluginPreferences.save(Activator.getDefault());
	}

	@AdaptableField(name = F_NAVIGATION_MODE, prefix = "20")
	public ITargetCameraNavigation.NavigationMode getNavigationMode() {
		return navigationMode;
	}

	@AdaptableField(name = F_NAVIGATION_MODE)
	void setNavigationMode(ITargetCameraNavigation.NavigationMode navigationMode) {
		this.navigationMode = navigationMode;
		this.currentNavigationMode = navigationMode;
		PluginPreferences.get(Activator.getDefault()).setValue(F_NAVIGATION_MODE, navigationMode.name());
		PluginPreferences.save(Activator.getDefault());
	}

	@AdaptableField(name = F_ROTATE, prefix = "31")
	boolean getRotate() {
		return rotate;
	}

	@AdaptableField(name = F_ROTATE)
	void setRotate(boolean rotate) {
		this.rotate = rotate;
		PluginPreferences.get(Activator.getDefault()).setValue(F_ROTATE, this.rotate);
		PluginPreferences.save(Activator.getDefault());
	}

	@AdaptableField(name = F_PAN_ZOOM, prefix = "32")
	boolean getPanZoom() {
		return panZoom;
	}

	@AdaptableField(name = F_PAN_ZOOM)
	void setPanZoom(boolean panZoom) {
		this.panZoom = panZoom;
		PluginPreferences.get(Activator.getDefault()).setValue(F_PAN_ZOOM, this.panZoom);
		PluginPreferences.save(Activator.getDefault());
	}

	/**
	 * Each preference gets a default equal to the field's initial value before it is read, so a
	 * missing key gives back that initial value. Speeds are clamped on load: a stored 10 becomes
	 * 4.
	 */
	public SpaceNavigatorFrontend() {
		PluginPreferences prefs = PluginPreferences.get(Activator.getDefault());
		prefs.setDefault(F_TRACK_SPEED, trackSpeed);
		trackSpeed = MathUtilities.clamp(MIN_SPEED, MAX_SPEED, prefs.getFloat(F_TRACK_SPEED));
		prefs.setDefault(F_ROT_SPEED, rotSpeed);
		rotSpeed = MathUtilities.clamp(MIN_SPEED, MAX_SPEED, prefs.getFloat(F_ROT_SPEED));
		prefs.setDefault(F_REVERSE, reverse);
		reverse = prefs.getBoolean(F_REVERSE);
		prefs.setDefault(F_ZOOM_DIR, zoomDirection.name());
		// An enum name that does not parse is ignored, and the field keeps its initial value.
		try {
			zoomDirection = ZoomDirection.valueOf(prefs.getString(F_ZOOM_DIR));
		} catch (Throwable th) {
			// ignore
		}
		// One icon per zoom direction, listed in enum order: up/down, then forward/backward.
		getFieldInfo(F_ZOOM_DIR).set(Flags.Flag.IMAGE, new Image[] { ImageRegistry.getPluginImage(Activator.ID, "/icons/up_down_24x24.png"),
				ImageRegistry.getPluginImage(Activator.ID, "/icons/fwd_backwd_24x24.png") });
		prefs.setDefault(F_NAVIGATION_MODE, navigationMode.name());
		try {
			navigationMode = ITargetCameraNavigation.NavigationMode.valueOf(prefs.getString(F_NAVIGATION_MODE));
		} catch (Throwable th) {
			// ignore
		}
		getFieldInfo(F_NAVIGATION_MODE).set(Flags.Flag.IMAGE,
				new Image[] { ImageRegistry.getPluginImage(Activator.ID, "/icons/camera_24x24.png"),
						ImageRegistry.getPluginImage(Activator.ID, "/icons/object_24x24.png"),
						ImageRegistry.getPluginImage(Activator.ID, "/icons/helicopter_24x24.png") });
		prefs.setDefault(F_ROTATE, rotate);
		rotate = prefs.getBoolean(F_ROTATE);
		prefs.setDefault(F_PAN_ZOOM, panZoom);
		panZoom = prefs.getBoolean(F_PAN_ZOOM);
	}

	/**
	 * This is called asynchronously/sequentially on the SWT Thread
	 */
	float tx, ty, tz;
	/**
	 * Hold the most recently scaled motion. motionHandler reads whatever values these fields hold
	 * when it runs, not a copy taken for each event.
	 */
	float rx, ry, rz;
	/**
	 * Picks the first mode from the allowed set when the chosen mode is not in it. If the allowed
	 * set is empty, currentNavigationMode keeps its previous value. It then asks the target
	 * manager for camera navigation, using the default timeout, and sends the six values.
	 */
	SWTAsyncExecOnce motionHandler = new SWTAsyncExecOnce() {
		@Override
		public void runOnSWTThread() {
			HIDTargetManager targetManager = HIDTargetManager.getDefault();
			if (!targetManager.getAllowedNavigationModes().contains(navigationMode)) {
				for (ITargetCameraNavigation.NavigationMode mode : targetManager.getAllowedNavigationModes()) {
					currentNavigationMode = mode;
					break;
				}
			} else {
				currentNavigationMode = navigationMode;
			}

			targetManager.requestCameraNavigation(SpaceNavigatorFrontend.this,
					HIDTargetManager.DEFAULT_TIMEOUT_MS)
					.navigate(currentNavigationMode, tx, ty, tz, rx, ry, rz, false);
		}
	};

	/**
	 * Smallest observed value of (wall clock minus device timestamp). The start value
	 * Long.MIN_VALUE makes the first delay wrap around to a negative number whenever the timestamp
	 * does not exceed now, so the first report sets the offset.
	 */
	long timeOffset = Long.MIN_VALUE;

	public void capture(ModelElement capture) {
		this.capture = capture;
	}

	/**
	 * Zero motion on all six axes returns at once and leaves the previous values in place. Example
	 * in HELICOPTER mode with trackSpeed .25: t_x 100 gives tx = .01 * 100 * .25 = .25, or -.25
	 * when reverse is on.
	 */
	public void handleMotion(long timestamp, int t_x, int t_y, int t_z, int r_x, int r_y, int r_z) {
		if (Math.abs(t_x) + Math.abs(t_y) + Math.abs(t_z) + Math.abs(r_x) + Math.abs(r_y) + Math.abs(r_z) == 0)
			return;

		float t_scale, r_scale;
		float t_zoom;
		// The mode switched on here is the one motionHandler picked on its previous run.
		switch (currentNavigationMode) {
		default:
			assert false;
			t_scale = 1 / 10f;
			r_scale = 1 / 10f;
			t_zoom = 1 / 10f;
			break;
		case HELICOPTER:
			t_scale = SCALE_TRACK_HELICOPTER;
			r_scale = SCALE_ROT_HELICOPTER;
			t_zoom = SCALE_ZOOM_HELICOPTER;
			break;
		case OBJECT:
			t_scale = SCALE_TRACK_OBJECT;
			r_scale = SCALE_ROT_OBJECT;
			t_zoom = SCALE_ZOOM_OBJECT;
			break;
		case CAMERA:
			t_scale = SCALE_TRACK_CAMERA;
			r_scale = SCALE_ROT_CAMERA;
			t_zoom = SCALE_ZOOM_CAMERA;
			break;
		}

		float tspeed = reverse ? -trackSpeed : trackSpeed;
		float rspeed = reverse ? -rotSpeed : rotSpeed;
		if (panZoom) {
			tx = t_scale * t_x * tspeed;
			// In up/down zoom mode, and always in helicopter mode, device Z drives zoom (ty) with
			// its sign flipped, and device Y drives tz. Forward/backward mode swaps these axes.
			if (zoomDirection == ZoomDirection.UP_DOWN || currentNavigationMode == ITargetCameraNavigation.NavigationMode.HELICOPTER) {
				ty = -t_zoom * t_z * tspeed;
				tz = t_scale * t_y * tspeed;
			} else {
				ty = t_zoom * t_y * tspeed;
				tz = t_scale * t_z * tspeed;
			}
		} else {
			tx = ty = tz = 0;
		}
		if (rotate) {
			// Rotation gets an extra factor of 0.2. Example in CAMERA mode with rotSpeed .25: r_x
			// 200 gives .05 * 200 * .25 * .2 = .5.
			rx = r_scale * r_x * rspeed * 0.2f;
			ry = -r_scale * r_z * rspeed * 0.2f;
			rz = r_scale * r_y * rspeed * 0.2f;
		} else {
			rx = ry = rz = 0;
		}

		long now = System.currentTimeMillis();
		// Example: the first report has timestamp 1000 and arrives at now 5000, so the offset
		// becomes 4000. A later report with timestamp 1100 at now 5400 has delay 300, which is
		// over 250, so it is dropped.
		long delay = now - timeOffset - timestamp;
		// A negative delay means this report arrived faster than any before it, so the offset
		// moves down to match it.
		if (delay < 0) {
			timeOffset = now - timestamp;
		}
		if (delay > DROP_EVENT_LATENCY_MS)
			return;

		// Runs the handler directly when already on the SWT thread, otherwise queues it there.
		if (!EXE.isSWTThread()) {
			motionHandler.asyncExec();
		} else {
			motionHandler.runOnSWTThread();
		}
	}

	/**
	 * pressed holds only the bits of newly pressed buttons, so buttons held down across reports do
	 * not fire again.
	 */
	private void handleButtonDown(long timestamp, int pressed) {
		if (pressed == 0)
			return;

		if (capture == null) {
			// Every trigger in the pressed mask is handled on its own, so a report with two new
			// presses can run two commands.
			for (final ButtonTrigger trigger : getSelectedHardware().getButtons(pressed)) {
				if (commands[trigger.ordinal()] != null) {
					final ParameterizedCommand cmd = commands[trigger.ordinal()];
					GuardedRunnable run = new GuardedRunnable() {
						@Override
						public void runGuarded() {
							try {
								// With no active part, or no handler service, the command runs
								// with a null evaluation context.
								IWorkbenchPart part = WorkbenchUtilities.getActivePart();
								IHandlerService hs = null;
								if (part != null) {
									hs = WorkbenchUtilities.getService(part.getSite(), IHandlerService.class);
								}
								IEvaluationContext context = hs == null ? null : hs.getCurrentState();
								ExecutionEvent ev = new ExecutionEvent(cmd.getCommand(), cmd.getParameterMap(), SpaceNavigatorFrontend.this, context);
								ev.getCommand().executeWithChecks(ev);
							} catch (Throwable th) {
							}
						}
					};
					if (!EXE.isSWTThread()) {
						ExecDomain.SWT.schedule(run, Exec.ASYNC);
					} else {
						run.run();
					}
				} else {
					// if there is no binding we send the event to the control
					// which currently owns the focus.
					Event ev = newEvent(trigger.getButton(), true);
					if (ev != null) {
						Display.getDefault().post(ev);
					}
				}
			}
		} else {
			// When several buttons are pressed in the same report, only the first one is bound.
			final ButtonTrigger button = getSelectedHardware().getFirstButton(pressed);
			GuardedRunnable run = new GuardedRunnable() {
				@Override
				public void runGuarded() {
					ModelElement captured = capture;
					// capture is cleared before the modal dialog opens, so presses that arrive
					// while it is open take the command path.
					capture = null;
					new MessageDialog(null, I18N.NEW_BUTTON_BINDING.value(), null,
							I18N.THE_COMMAND_IS_NOW_ASSIGNED_TO_BUTTON.value(
									captured.getName(), captured.getDescription(), button),
							MessageDialog.INFORMATION, new String[] { I18N.OK.value() }, 0).open();
					Binding[] bindings = bindingManager.getBindings();
					// Removes any earlier button binding on the same physical button, so each
					// button keeps at most one binding.
					for (Binding binding : bindings) {
						if (binding instanceof ButtonBinding) {
							if (((ButtonBinding) binding).getButton() == button.getButton()) {
								bindingManager.removeBinding(binding);
							}
						}
					}
					bindingManager.addBinding(new ButtonBinding(bindingManager, button, captured));
					// The command comes from whichever binding type the captured element wraps.
					// For any other type, a binding is still added but commands is left unchanged.
					if (captured.getModelObject() instanceof ButtonBinding) {
						setMapping(button.getButton(), ((ButtonBinding) captured.getModelObject()).getParameterizedCommand());
					} else if (captured.getModelObject() instanceof ParameterizedCommand) {
						setMapping(button.getButton(), (ParameterizedCommand) captured.getModelObject());
					} else if (captured.getModelObject() instanceof KeyBinding) {
						setMapping(button.getButton(), ((KeyBinding) captured.getModelObject()).getParameterizedCommand());
					}
					captured.controller.getBindingModel().refresh();
					updateBindings();
				}
			};
			if (!EXE.isSWTThread()) {
				ExecDomain.SWT.schedule(run, Exec.ASYNC);
			} else {
				run.run();
			}
		}
	}

	/**
	 * Builds a synthetic key event aimed at the control that has focus. On key-up the state mask
	 * includes the modifier itself; on key-down it is empty. Returns null for buttons that have no
	 * key equivalent.
	 */
	public Event newEvent(SiButton button, boolean keyDown) {
		Event ev = new Event();
		ev.display = Display.getDefault();
		ev.doit = true;
		ev.time = SystemInfo.getMessageTime();
		ev.widget = Display.getDefault().getFocusControl();
		ev.type = keyDown ? SWT.KeyDown : SWT.KeyUp;
		switch (button) {
		case BUTTON_ESC:
			ev.character = SWT.ESC;
			ev.keyCode = SWT.ESC;
			break;
		case BUTTON_CTRL:
			ev.keyCode = SWT.CTRL;
			ev.stateMask = keyDown ? 0 : SWT.CTRL;
			break;
		case BUTTON_ALT:
			ev.keyCode = SWT.ALT;
			ev.stateMask = keyDown ? 0 : SWT.ALT;
			break;
		case BUTTON_SHIFT:
			ev.keyCode = SWT.SHIFT;
			ev.stateMask = keyDown ? 0 : SWT.SHIFT;
			break;
		default:
			return null;
		}
		return ev;
	}

	/**
	 * Only unbound buttons get a key-up; bound commands fire on press alone.
	 */
	private void handleButtonUp(long timestamp, int released) {
		for (ButtonTrigger trigger : getSelectedHardware().getButtons(released)) {
			if (commands[trigger.ordinal()] == null) {
				// if there is no binding we send the event to the control
				// which currently owns the focus.
				Event ev = newEvent(trigger.getButton(), false);
				if (ev != null) {
					Display.getDefault().post(ev);
				}
			}
		}
	}

	/**
	 * Example: the old state is 0b0101 and the new one is 0b0110. changed is 0b0011, pressed is
	 * 0b0010 and released is 0b0001. Presses are handled before releases.
	 */
	public void handleButtons(long timestamp, int buttonsNew) {
		int changed = buttonsNew ^ buttonState;
		buttonState = buttonsNew;
		if (changed != 0) {
			int pressed = buttonsNew & changed;
			int release = ~buttonsNew & changed;
			if (pressed != 0) {
				handleButtonDown(timestamp, pressed);
			}
			if (release != 0) {
				handleButtonUp(timestamp, release);
			}
		}
	}

	/**
	 * After this call, every button set in the next report counts as a new press.
	 */
	public void clearButtonState() {
		buttonState = 0;
	}

	/**
	 * bindingManager must already be set. Only button bindings are removed, and key bindings stay.
	 * Settings are also reset to their defaults.
	 */
	public void setDefaultBindings() {
		for (Binding binding : bindingManager.getBindings()) {
			if (binding instanceof ButtonBinding) {
				bindingManager.removeBinding(binding);
			}
		}
		Arrays.fill(commands, null);
		for (ButtonBinding binding : selectedHardware.getDefaultBindings(bindingManager)) {
			bindingManager.addBinding(binding);
			setMapping(binding.getButton(), binding.getParameterizedCommand());
		}
		saveBindings();
		updateBindings();
		setDefaultSettings();
	}

	/**
	 * Goes through field info so the annotated setters run, which saves each value and lets
	 * adapters see the change.
	 */
	private void setDefaultSettings() {
		getFieldInfo(F_TRACK_SPEED).trySet(NumberUtilities.valueOf(.25f));
		getFieldInfo(F_ROT_SPEED).trySet(NumberUtilities.valueOf(.25f));
		getFieldInfo(F_REVERSE).trySet(false);
		getFieldInfo(F_ZOOM_DIR).trySet(ZoomDirection.UP_DOWN);
		getFieldInfo(F_NAVIGATION_MODE).trySet(ITargetCameraNavigation.NavigationMode.HELICOPTER);
		getFieldInfo(F_ROTATE).trySet(true);
		getFieldInfo(F_PAN_ZOOM).trySet(true);
	}

	/**
	 * Loads existing button bindings into commands without clearing it first. Only when no button
	 * binding is found are the hardware defaults installed, which also resets the settings.
	 */
	public void setBindingManager(BindingManager bindingManager) {
		this.bindingManager = bindingManager;
		boolean defaultsSet = false;
		for (Binding binding : bindingManager.getBindings()) {
			if (binding instanceof ButtonBinding) {
				ButtonBinding bb = (ButtonBinding) binding;
				setMapping(bb.getButton(), bb.getParameterizedCommand());
				defaultsSet = true;
			}
		}
		if (!defaultsSet) {
			setDefaultBindings();
		}
		updateBindings();
	}

	/**
	 * Must run after commands or the selected hardware changes, so that the adapters show the
	 * current mappings.
	 */
	public void updateBindings() {
		leftMappings.clear();
		for (ButtonTrigger trigger : getSelectedHardware().getLeftButtons()) {
			leftMappings.add(new ButtonCommandMapping(trigger, commands[trigger.ordinal()]));
		}
		leftAdapter.update();

		rightMappings.clear();
		for (ButtonTrigger trigger : getSelectedHardware().getRightButtons()) {
			rightMappings.add(new ButtonCommandMapping(trigger, commands[trigger.ordinal()]));
		}
		rightAdapter.update();
	}

	public ListAdapter<ButtonCommandMapping> getLeftButtons() {
		return leftAdapter;
	}

	public ListAdapter<ButtonCommandMapping> getRightButtons() {
		return rightAdapter;
	}

	public void unregisterControl(Control control) {
		// ignore
	}

	public void registerControl(Control control, boolean rebind) {
		// ignore
	}

	public SpaceNavigatorHW getSelectedHardware() {
		return selectedHardware;
	}

	/**
	 * Selects the device with the most buttons, and on a tie the first one in the list. An empty
	 * list keeps the previous selection. Bindings are not rebuilt here.
	 */
	public void setHardware(List<SpaceNavigatorHW> hardware) {
		int maxButtons = -1;
		for (SpaceNavigatorHW hw : hardware) {
			if (hw.allButtons.length > maxButtons) {
				maxButtons = hw.allButtons.length;
				selectedHardware = hw;
			}
		}
		this.hardware = hardware;
	}

	public List<SpaceNavigatorHW> getHardware() {
		return hardware;
	}

	/**
	 * Clamped before the set: a trackSpeed of 3.9 plus .5 gives 4. Both speeds are saved through
	 * their setters.
	 */
	public void addSpeed(float delta) {
		getFieldInfo(F_TRACK_SPEED).trySet(NumberUtilities.valueOf(MathUtilities.clamp(MIN_SPEED, MAX_SPEED, trackSpeed + delta)));
		getFieldInfo(F_ROT_SPEED).trySet(NumberUtilities.valueOf(MathUtilities.clamp(MIN_SPEED, MAX_SPEED, rotSpeed + delta)));
	}

	/**
	 * Example: a factor of .5 turns .25 into .125, while .06 would give .03 and is clamped up to
	 * .05.
	 */
	public void mulSpeed(float factor) {
		getFieldInfo(F_TRACK_SPEED).trySet(NumberUtilities.valueOf(MathUtilities.clamp(MIN_SPEED, MAX_SPEED, trackSpeed * factor)));
		getFieldInfo(F_ROT_SPEED).trySet(NumberUtilities.valueOf(MathUtilities.clamp(MIN_SPEED, MAX_SPEED, rotSpeed * factor)));
	}

	/**
	 * Changes only the in-memory mapping. Call saveBindings to write it to preferences and
	 * updateBindings to refresh the lists.
	 */
	public void setMapping(SiButton button, ParameterizedCommand command) {
		commands[button.ordinal()] = command;
	}

	/**
	 * Writes one preference key per button name, holding the command id. An unbound button
	 * overwrites any id stored before.
	 */
	public void saveBindings() {
		PluginPreferences prefs = PluginPreferences.get(Activator.getDefault());
		for (SiButton button : SiButton.valuesro()) {
			if (commands[button.ordinal()] != null) {
				prefs.setValue(button.name(), commands[button.ordinal()].getId());
			} else {
				prefs.setValue(button.name(), "");
			}
		}
		PluginPreferences.save(Activator.getDefault());
		updateBindings();
	}

	/**
	 * Mean of the two speeds: .25 and .75 give .5.
	 */
	public float getAvgSpeed() {
		return (getTrackSpeed() + getRotSpeed()) / 2f;
	}

	@Override
	public SpaceNavigatorFrontend getModel() {
		return this;
	}

	public Object getParent(Object o) {
		return null;
	}

	/**
	 * Equality and hash use only the button, so in a hash-based set at most one B2C is kept per
	 * button.
	 */
	static class B2C {
		public String cmdId;
		public SiButton button;

		public B2C(SiButton button, String cmdId) {
			this.button = button;
			this.cmdId = cmdId;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof B2C && button.equals(((B2C) o).button);
		}

		@Override
		public int hashCode() {
			return button.hashCode();
		}
	}
}
