/*
 * Supplies an ApiService for dependency injection. On each get() call it pulls a context,
 * settings, a repository and a client from its four providers and hands them to
 * ServiceModule.provideApiService through provide. The provide step rejects a null result, as its
 * message states.
 */
package unnamed;

import android.content.Context;

import javax.inject.Provider;

public final class ServiceFactory implements Factory<ApiService> {
  public final Provider<Context> contextProvider;

  public final Provider<Settings3> settingsProvider;

  public final Provider<Repository> repositoryProvider;

  public final Provider<ApiClient> clientProvider;

  public ServiceFactory(
      Provider<Context> contextProvider,
      Provider<Settings3> settingsProvider,
      Provider<Repository> repositoryProvider,
      Provider<ApiClient> clientProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.repositoryProvider = repositoryProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * Reads every provider afresh on each call and does no caching of its own.
   */
  @Override
  public ApiService get() {
    return provide(contextProvider.get(), settingsProvider.get(), repositoryProvider.get(), clientProvider.get());
  }

  public static ServiceFactory create(
      Provider<Context> contextProvider,
      Provider<Settings3> settingsProvider,
      Provider<Repository> repositoryProvider,
      Provider<ApiClient> clientProvider) {
    return new ServiceFactory(contextProvider, settingsProvider, repositoryProvider, clientProvider);
  }

  public static ApiService provide(Context context, Settings3 settings, Repository repository, ApiClient client) {
    // A null from ServiceModule is turned into a failure, with this message, instead of being
    // returned.
    return Preconditions.checkNotNull(ServiceModule.provideApiService(context, settings, repository, client), "Cannot return null from a non-@Nullable @Provides method");
  }
}
