/*
 * Starts MobileService when the runner is built, before any test's sandbox exists. It also keeps
 * that class's package out of Robolectric's instrumented class loader, so every test uses the same
 * running server and its static state.
 */
package de.quarevik.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.backend.MobileService;

/**
 * Robolectric's runner with the backend stand-in started first, outside the sandbox, so that
 * the quarevik.server setting is in place before the app's Configuration is loaded. Tests share
 * that one instance (its package is not loaded again in the sandbox).
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		MobileService.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage leaves stubs.backend to the runner's own class loader instead of
		// loading a sandbox copy.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubs.backend").build();
	}
}
