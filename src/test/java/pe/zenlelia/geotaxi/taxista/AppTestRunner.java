/*
 * Sets up Robolectric so that the org.apache.http package is left out of its instrumenting class
 * loader and the tests use the library's own classes.
 */
package pe.zenlelia.geotaxi.taxista;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the app's Apache HttpClient taken from the class path: Android 15 keeps a few
 * old org.apache.http classes of its own, which don't fit the rest of the library.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage hands every org.apache.http class to the parent loader, for every
		// test method.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.build();
	}
}
