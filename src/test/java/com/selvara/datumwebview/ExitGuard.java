/*
 * Refuses System.exit calls that come from MainActivity code and records their status, and lets
 * every other permission through. install() must run before each use, because it clears the
 * recorded status.
 */
package com.selvara.datumwebview;

import java.security.Permission;

/**
 * Keeps the app's System.exit from ending the JVM: refuses an exit called with MainActivity
 * on the stack and records its status; every other exit (surefire's own) goes through.
 * Needs -Djava.security.manager=allow. Also stands in for Android's default uncaught exception handler,
 * which MainActivity hands on to after printing the exception.
 */
public class ExitGuard extends SecurityManager {

	/**
	 * Null until a MainActivity exit is refused; after that it holds that exit's status.
	 */
	public static volatile Integer exitStatus;

	public static void install() {
		exitStatus = null;
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {});
		// The manager is set once per JVM; later installs only reset the status and the handler.
		if (!(System.getSecurityManager() instanceof ExitGuard)) {
			System.setSecurityManager(new ExitGuard());
		}
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		// getClassContext lists the classes on the current call stack. Matching by prefix also
		// catches nested and anonymous classes such as MainActivity$1.
		for (Class<?> caller : getClassContext()) {
			if (caller.getName().startsWith(MainActivity.class.getName())) {
				exitStatus = status;
				// Throwing stops the exit, and the exception propagates back up into the
				// MainActivity caller.
				throw new SecurityException("System.exit(" + status + ") from MainActivity held by ExitGuard");
			}
		}
	}
}
