package com.selvara.datumwebview;

import java.security.Permission;

/**
 * Keeps the app's System.exit from ending the JVM: refuses an exit called with MainActivity
 * on the stack and records its status; every other exit (surefire's own) goes through.
 * Needs -Djava.security.manager=allow.
 */
public class ExitGuard extends SecurityManager {

	public static volatile Integer exitStatus;

	public static void install() {
		exitStatus = null;
		if (!(System.getSecurityManager() instanceof ExitGuard)) {
			System.setSecurityManager(new ExitGuard());
		}
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		for (Class<?> caller : getClassContext()) {
			if (caller.getName().startsWith(MainActivity.class.getName())) {
				exitStatus = status;
				throw new SecurityException("System.exit(" + status + ") from MainActivity held by ExitGuard");
			}
		}
	}
}
