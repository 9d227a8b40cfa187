/*
 * Single-method contract that SplitScreenComponent implements to fill a fragment's injected
 * fields.
 */
package app.splitscreen.di;

public interface SplitScreenInjector {
  void inject(SplitScreenFragment fragment);
}
