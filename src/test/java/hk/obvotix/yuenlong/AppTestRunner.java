package hk.obvotix.yuenlong;

import hk.obvotix.stub.StubBackend;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every test. android-all holds old org.apache.http classes that Robolectric's
 * sandbox would prefer to httpclient 4.5, so that package is loaded outside the sandbox; so is the
 * stub backend, which it starts once per JVM, so that tests and runner share its state.
 */
public class AppTestRunner extends RobolectricTestRunner {
  public AppTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
    StubBackend.start();
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    // Packages kept out of the sandbox load through the JVM's own class loader, shared by runner
    // and tests, so the stub's static state exists once.
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http.")
        .doNotAcquirePackage("hk.obvotix.stub.")
        .build();
  }
}
