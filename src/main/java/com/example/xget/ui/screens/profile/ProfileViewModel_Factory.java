/*
 * Builds ProfileViewModel instances for Dagger. The factory keeps one provider for each
 * constructor argument. Each get() call pulls a value from both providers and passes them to
 * newInstance, so every call creates a new view model.
 */
package com.example.xget.ui.screens.profile;

import android.content.Context;

import com.example.xget.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<Context> contextProvider;

  public ProfileViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<Context> contextProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ProfileViewModel get() {
    // The providers are read in constructor order, auth repository first and context second. The
    // factory keeps no instance of its own, so each call builds a fresh ProfileViewModel.
    return newInstance(authRepositoryProvider.get(), contextProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<Context> contextProvider) {
    return new ProfileViewModel_Factory(authRepositoryProvider, contextProvider);
  }

  public static ProfileViewModel newInstance(AuthRepository authRepository, Context context) {
    return new ProfileViewModel(authRepository, context);
  }
}
