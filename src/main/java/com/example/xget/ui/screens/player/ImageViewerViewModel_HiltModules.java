/*
 * Lets Hilt hand out ImageViewerViewModel. Two Dagger modules each contribute one entry keyed by
 * the class's full name: BindsModule maps that name to the view model, KeyModule adds it to the
 * key set Hilt's ViewModel factory uses to recognise the classes it serves.
 */
package com.example.xget.ui.screens.player;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ImageViewerViewModel_HiltModules {
  private ImageViewerViewModel_HiltModules() {
  }

  @dagger.Module
  @SuppressWarnings("cast")
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds ImageViewerViewModel into the ViewModel map under its fully qualified class name; this key
     * must match the string from KeyModule.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @StringKey("com.example.xget.ui.screens.player.ImageViewerViewModel")
    public abstract ViewModel binds(ImageViewerViewModel vm);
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
      return "com.example.xget.ui.screens.player.ImageViewerViewModel";
    }
  }
}
