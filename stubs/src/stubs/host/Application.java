// Stand-in for the host product, the 3D application that loads the plug-in (not available here): it runs the Eclipse
// workbench with a menu bar holding the "window" menu (Preferences: plugin.xml), and owns the 3D view's camera, registered
// as HIDTargetManager's navigation target, which prints where each navigation puts it.
package stubs.host;

import java.util.EnumSet;

import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.ITargetCameraNavigation;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class Application implements IApplication, IPerspectiveFactory {

	/** The 3D view's camera: position, orientation (angles about x, y, z) and the mode of the last move. */
	public static class Camera implements ITargetCameraNavigation {
		public final float[] position = new float[3];
		public final float[] orientation = new float[3];
		public NavigationMode mode;

		@Override
		public void navigate(NavigationMode mode, float tx, float ty, float tz, float rx, float ry, float rz, boolean absolute) {
			float[] move = { tx, ty, tz, rx, ry, rz };
			for (int i = 0; i < 3; i++) {
				position[i] = (absolute ? 0 : position[i]) + move[i];
				orientation[i] = (absolute ? 0 : orientation[i]) + move[i + 3];
			}
			this.mode = mode;
			System.out.printf("camera %s position %.3f %.3f %.3f orientation %.3f %.3f %.3f%n", mode, position[0], position[1],
					position[2], orientation[0], orientation[1], orientation[2]);
		}
	}

	@Override
	public Object start(IApplicationContext context) {
		HIDTargetManager.getDefault().setNavigationTarget(new Camera(), EnumSet.allOf(ITargetCameraNavigation.NavigationMode.class));
		Display display = PlatformUI.createDisplay();
		try {
			return PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return "stubs.host.perspective";
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					configurer.setTitle("3D Application (host stand-in)");
					return new WorkbenchWindowAdvisor(configurer) {
						@Override
						public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer bars) {
							return new ActionBarAdvisor(bars) {
								@Override
								protected void fillMenuBar(IMenuManager menuBar) {
									MenuManager window = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
									window.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
									menuBar.add(window);
								}
							};
						}
					};
				}
			}) == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		// the workbench closes with its window
	}

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
	}
}
