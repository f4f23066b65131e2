/*
 * Exposes the SmartClassificationViewModel key string through Dagger's Factory interface. get and
 * provide both delegate to KeyModule.provide, and create returns one shared, lazily built
 * instance.
 */
package com.example.xget.ui.screens.settings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SmartClassificationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static SmartClassificationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // checkNotNullFromProvides throws if KeyModule.provide returns null, so a null key never
    // reaches the key set.
    return Preconditions.checkNotNullFromProvides(SmartClassificationViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final SmartClassificationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SmartClassificationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
