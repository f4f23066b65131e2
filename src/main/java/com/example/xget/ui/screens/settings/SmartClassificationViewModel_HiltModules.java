/*
 * Registers SmartClassificationViewModel with Hilt. BindsModule binds the injected instance into
 * the ViewModel map under its class-name key. KeyModule provides that name into the key set that
 * the map lookup relies on.
 */
package com.example.xget.ui.screens.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SmartClassificationViewModel_HiltModules {
  private SmartClassificationViewModel_HiltModules() {
  }

  @dagger.Module
  @SuppressWarnings("cast")
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.example.xget.ui.screens.settings.SmartClassificationViewModel")
    public abstract ViewModel binds(SmartClassificationViewModel vm);
  }

  @dagger.Module
  @SuppressWarnings("cast")
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    @HiltViewModelMap.KeySet
    @SuppressWarnings({
        "strict",
        "immutables:from",

    })
    public static String provide() {
      // This has to equal the StringKey on BindsModule.binds exactly, because the two entries
      // describe the same view model.
      return "com.example.xget.ui.screens.settings.SmartClassificationViewModel";
    }
  }
}
