/*
 * Stand-in for the host platform's launcher, its Java part (run.sh runs it as a source file): starts
 * Equinox as EclipseStarter's main does, but with osgi.noShutdown off, which that main turns on when
 * it is unset. Closing the window then stops the framework (the plug-ins stopped, their caches and
 * local store closed) and ends the program with the application's exit code.
 */
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Start {

	public static void main(String[] args) throws Exception {
		EclipseStarter.setInitialProperties(Map.of("osgi.noShutdown", "false")); //$NON-NLS-1$ //$NON-NLS-2$
		EclipseStarter.main(args);
	}
}
