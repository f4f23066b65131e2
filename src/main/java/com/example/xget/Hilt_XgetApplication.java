package com.example.xget;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of XgetApplication: holds the SingletonC component, built on first use, and injects
 * the application before its onCreate runs. Hilt's runtime finds the component through
 * GeneratedComponentManagerHolder.
 */
public abstract class Hilt_XgetApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerXgetApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_XgetApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  /**
   * Injects once; a second call does nothing.
   */
  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((XgetApplication_GeneratedInjector) generatedComponent()).injectXgetApplication(UnsafeCasts.<XgetApplication>unsafeCast(this));
    }
  }
}
