/*
 * Fills XgetApplication's workerFactory field: injectMembers takes a HiltWorkerFactory from the
 * stored provider and passes it to the static setter.
 */
package com.example.xget;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class XgetApplication_MembersInjector implements MembersInjector<XgetApplication> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  public XgetApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static MembersInjector<XgetApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider) {
    return new XgetApplication_MembersInjector(workerFactoryProvider);
  }

  @Override
  public void injectMembers(XgetApplication instance) {
    // Calls get() on every injection, so the provider's scoping decides whether the same factory
    // returns.
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  public static void injectWorkerFactory(XgetApplication instance, HiltWorkerFactory workerFactory) {
    // Assigns the field directly, so workerFactory must stay non-private.
    instance.workerFactory = workerFactory;
  }
}
