/*
 * Builds a ContextConfig on each get() call from the current values of three providers: a Context,
 * a String and an Integer. The static create and newInstance methods build the factory or a config
 * directly from given values.
 */
package unnamed;

import android.content.Context;

import javax.inject.Provider;

public final class ContextConfigFactory implements DependencyFactory<ContextConfig> {
  public final Provider<Context> contextProvider;
  public final Provider<String> stringProvider;
  public final Provider<Integer> intProvider;

  public ContextConfigFactory(
      Provider<Context> contextProvider,
      Provider<String> stringProvider,
      Provider<Integer> intProvider) {
    this.contextProvider = contextProvider;
    this.stringProvider = stringProvider;
    this.intProvider = intProvider;
  }

  public static ContextConfigFactory create(
      Provider<Context> contextProvider, Provider<String> stringProvider, Provider<Integer> intProvider) {
    return new ContextConfigFactory(contextProvider, stringProvider, intProvider);
  }

  public static ContextConfig newInstance(Context context, String string, int intValue) {
    return new ContextConfig(context, string, intValue);
  }

  @Override
  public ContextConfig get() {
    // The Integer is unboxed here, so a null from intProvider throws NullPointerException.
    return newInstance(contextProvider.get(), stringProvider.get(), intProvider.get().intValue());
  }
}
