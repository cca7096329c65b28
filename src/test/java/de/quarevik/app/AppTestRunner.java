package de.quarevik.app;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.MobileService;

/**
 * Robolectric's runner with the backend stand-in started first, outside the sandbox, so that
 * the quarevik.server setting is in place before the app's Configuration is loaded.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		MobileService.start();
	}
}
