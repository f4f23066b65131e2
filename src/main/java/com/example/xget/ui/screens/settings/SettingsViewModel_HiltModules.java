/*
 * Makes SettingsViewModel available through Hilt's keyed view model map. BindsModule maps the
 * fully qualified class name to the injected instance. KeyModule contributes the identical name to
 * the key set.
 */
package com.example.xget.ui.screens.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SettingsViewModel_HiltModules {
  private SettingsViewModel_HiltModules() {
  }

  @dagger.Module
  @SuppressWarnings("cast")
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.example.xget.ui.screens.settings.SettingsViewModel")
    public abstract ViewModel binds(SettingsViewModel vm);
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
      // Keep this literal identical to the StringKey in BindsModule, because the key set entry and
      // the map entry have to agree.
      return "com.example.xget.ui.screens.settings.SettingsViewModel";
    }
  }
}
