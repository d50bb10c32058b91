/*
 * Checks the rules beneath the jobs: how each motion axis is scaled, signed or suppressed, that
 * events older than the latency limit are dropped, that a disallowed mode gives way to an allowed
 * one, that a held button fires once, that an undefined command keeps its id as name and that
 * saved bindings reach a new frontend. move measures the camera change caused by one motion event,
 * and each test starts from the default bindings.
 */
package com.talmetra.driver.spacenavigator;

import static com.talmetra.driver.spacenavigator.JobsTest.*;
import static com.talmetra.driver.spacenavigator.SpaceNavigatorFrontend.*;
import static org.junit.Assert.*;

import java.util.EnumSet;

import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.ITargetCameraNavigation.NavigationMode;
import org.eclipse.jface.bindings.BindingManager;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Test;

import stubs.host.Application.Camera;

/** The rules the jobs rest on: motion scaling and dropping, button edges, saved bindings, undefined commands. */
public class RulesTest {

	@Before
	public void defaults() {
		frontend().setDefaultBindings();
	}

	/** The camera's move (tx, ty, tz, rx, ry, rz) for one motion event of the device. */
	static float[] move(long age, int... axes) {
		// age moves the event's timestamp that many milliseconds into the past; the result is
		// after minus before for x, y, z position and three orientation values.
		Camera camera = camera();
		float[] before = { camera.position[0], camera.position[1], camera.position[2], camera.orientation[0], camera.orientation[1],
				camera.orientation[2] };
		frontend().handleMotion(System.currentTimeMillis() - age, axes[0], axes[1], axes[2], axes[3], axes[4], axes[5]);
		for (int i = 0; i < 6; i++)
			before[i] = (i < 3 ? camera.position[i] : camera.orientation[i - 3]) - before[i];
		return before;
	}

	@Test
	public void axesFollowModeZoomDirectionReverseAndPanZoom() {
		frontend().getFieldInfo(F_NAVIGATION_MODE).trySet(NavigationMode.OBJECT);
		// Values for object mode at the default speed .25 with axes 10, 10, 20, 20, 20, 10; note
		// that y comes out negative.
		assertArrayEquals(new float[] { .2f, -.25f, .2f, .05f, -.025f, .05f }, move(0, 10, 10, 20, 20, 20, 10), 1e-6f);
		frontend().getFieldInfo(F_ZOOM_DIR).trySet(ZoomDirection.FORWARD_BACKWARD);
		// With FORWARD_BACKWARD zoom direction the same translation gives a different y and z, and
		// zero rotation axes leave the orientation unchanged.
		assertArrayEquals(new float[] { .2f, .125f, .4f, 0, 0, 0 }, move(0, 10, 10, 20, 0, 0, 0), 1e-6f);
		frontend().getFieldInfo(F_REVERSE).trySet(true);
		// Reverse flips the sign: the .2 from an x of 10 becomes -.2.
		assertArrayEquals(new float[] { -.2f, 0, 0, 0, 0, 0 }, move(0, 10, 0, 0, 0, 0, 0), 1e-6f);
		frontend().getFieldInfo(F_PAN_ZOOM).trySet(false);
		// With pan/zoom off no translation axis moves the camera.
		assertArrayEquals(new float[6], move(0, 10, 10, 10, 0, 0, 0), 0);
	}

	@Test
	public void staleEventsAreDroppedAndADisallowedModeGivesWayToAnAllowedOne() {
		move(0, 1, 0, 0, 0, 0, 0);
		// An event older than DROP_EVENT_LATENCY_MS by 100 ms must move nothing at all.
		assertArrayEquals(new float[6], move(DROP_EVENT_LATENCY_MS + 100, 10, 0, 0, 0, 0, 0), 0);
		HIDTargetManager.getDefault().setNavigationTarget(camera(), EnumSet.of(NavigationMode.OBJECT));
		try {
			// Helicopter is not among the allowed modes, so the object mode, its scale and the
			// camera's mode must be used instead.
			frontend().getFieldInfo(F_NAVIGATION_MODE).trySet(NavigationMode.HELICOPTER);
			move(0, 1, 0, 0, 0, 0, 0);
			assertEquals(SCALE_TRACK_OBJECT * 10 * .25f, move(0, 10, 0, 0, 0, 0, 0)[0], 1e-6);
			assertEquals(NavigationMode.OBJECT, camera().mode);
		} finally {
			HIDTargetManager.getDefault().setNavigationTarget(camera(), EnumSet.allOf(NavigationMode.class));
		}
	}

	@Test
	public void aHeldButtonRunsItsCommandOnceAndAnUndefinedCommandShowsItsId() {
		frontend().handleButtons(System.currentTimeMillis(), 1 << SiButton.BUTTON_PLUS.ordinal());
		// Plus is still held while Fit joins, and only the first press runs incSpeed, so the speed
		// is .25 * 1.5 = .375 and not more.
		frontend().handleButtons(System.currentTimeMillis(), 1 << SiButton.BUTTON_PLUS.ordinal() | 1 << SiButton.BUTTON_FIT.ordinal());
		frontend().handleButtons(System.currentTimeMillis(), 0);
		assertEquals(.375f, frontend().getTrackSpeed(), 1e-6);
		// A fresh controller builds its model from the workbench; the frameall command is
		// undefined there, so its element shows the id as name, bound to the F button.
		ButtonController controller = new ButtonController();
		controller.init(PlatformUI.getWorkbench());
		assertTrue(controller.getBindingModel().getBindings().stream()
				.anyMatch(e -> e.getName().equals("org.corebounce.lib3d2.action.frameall") && e.getTriggerSequence().format().equals("F")));
	}

	@Test
	public void savedBindingsComeBackInsteadOfTheDefaultsAfterARestart() {
		frontend().setMapping(SiButton.BUTTON_F, frontend().commands[SiButton.BUTTON_MINUS.ordinal()]);
		// Writes the F button's new mapping to the preference store.
		frontend().saveBindings();
		BindingManager running = ButtonController.backend;
		// Clearing the cached backend forces loadModelBackend to build a new one from the store,
		// as at a restart.
		ButtonController.backend = null;
		try {
			SpaceNavigatorFrontend next = new SpaceNavigatorFrontend();
			next.setHardware(frontend().getHardware());
			next.setBindingManager(ButtonController.loadModelBackend(PlatformUI.getWorkbench()));
			assertEquals(CMD + "decSpeed", next.commands[SiButton.BUTTON_F.ordinal()].getId());
			// A saved mapping replaces the default for its button only, so plus keeps incSpeed.
			assertEquals(CMD + "incSpeed", next.commands[SiButton.BUTTON_PLUS.ordinal()].getId());
		} finally {
			// Restores the running backend for the tests that follow.
			ButtonController.backend = running;
		}
	}
}
