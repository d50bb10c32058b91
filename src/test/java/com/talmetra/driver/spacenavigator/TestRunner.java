package com.talmetra.driver.spacenavigator;

import java.util.function.BooleanSupplier;

import org.corebounce.ui.hid.HIDTargetManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Runs the tests on the UI thread once the workbench and the driver are up, prints the counts and exits. */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		// earlyStartup is not called on the UI thread, so the tests are handed to the display. Its
		// loop then lets them spin it.
		Display.getDefault().asyncExec(() -> {
			// The result is not checked; if no driver appears within 5 s, the tests run anyway.
			spin(() -> HIDTargetManager.getDefault().getFirstDriver(SpaceNavigatorFrontend.class) != null);
			Result result = JUnitCore.runClasses(JobsTest.class, RulesTest.class);
			for (Failure failure : result.getFailures()) {
				System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
			}
			System.out.println(result.getRunCount() - result.getFailureCount() + " passed, " + result.getFailureCount() + " failed");
			PlatformUI.getWorkbench().close();
			System.exit(result.wasSuccessful() ? 0 : 1);
		});
	}

	/** Runs the event loop until the condition holds, 5 s at the most. */
	static boolean spin(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!Display.getDefault().readAndDispatch()) {
				// This timer wakes sleep, so the condition is checked at least every 10 ms even
				// when no events arrive.
				Display.getDefault().timerExec(10, () -> {});
				Display.getDefault().sleep();
			}
		}
		return condition.getAsBoolean();
	}
}
