/*
 * Defines the injection component tree as nested Dagger types: SingletonC is the root @Component,
 * and every other component is a @Subcomponent reached through a small module whose subcomponents
 * attribute declares it as a child. Each such module also @Binds the child's Builder to the
 * matching Hilt builder interface, which the components hand out through the entry-point
 * interfaces they implement, so Hilt's component managers can build children at runtime. Nesting
 * runs singleton to activity-retained and service; activity-retained to activity and view-model;
 * activity to fragment and view; fragment to view-with-fragment. Children see their ancestors'
 * bindings.
 */
package com.example.xget;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.example.xget.di.DatabaseModule;
import com.example.xget.di.NetworkModule;
import com.example.xget.service.DownloadWorker_HiltModule;
import com.example.xget.ui.XgetAppEntryPoint;
import com.example.xget.ui.screens.download.DownloadViewModel_HiltModules;
import com.example.xget.ui.screens.folder.FolderDetailViewModel_HiltModules;
import com.example.xget.ui.screens.home.HomeViewModel_HiltModules;
import com.example.xget.ui.screens.payment.PaymentViewModel_HiltModules;
import com.example.xget.ui.screens.player.ImageViewerViewModel_HiltModules;
import com.example.xget.ui.screens.player.VideoPlayerViewModel_HiltModules;
import com.example.xget.ui.screens.profile.ProfileViewModel_HiltModules;
import com.example.xget.ui.screens.settings.SettingsViewModel_HiltModules;
import com.example.xget.ui.screens.settings.SmartClassificationViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * Acts only as a namespace for the component types; the private constructor keeps it from being
 * instantiated.
 */
public final class XgetApplication_HiltComponents {
  private XgetApplication_HiltComponents() {
  }

  /**
   * Makes FragmentC a child of whichever component installs this module; only ActivityC lists it,
   * so fragment components are created from an activity component and can use its bindings.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Lets code asking for the general FragmentComponentBuilder receive FragmentC's own Builder,
     * which ActivityC hands out through
     * FragmentComponentManager.FragmentComponentBuilderEntryPoint.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Fragment-scoped child of ActivityC; installing ViewWithFragmentCBuilderModule makes it the
   * parent of ViewWithFragmentC, and its ViewWithFragmentComponentBuilderEntryPoint is how that
   * child's builder is handed out.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Declares ViewC as a child of ActivityC, the one component that installs this module, and binds
   * its Builder to ViewComponentBuilder.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * View-scoped child of ActivityC for views not tied to a fragment; it installs no modules of its
   * own.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewComponentBuilder {
    }
  }

  @Subcomponent(
      modules = {
          DownloadViewModel_HiltModules.BindsModule.class,
          FolderDetailViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          ImageViewerViewModel_HiltModules.BindsModule.class,
          PaymentViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          SmartClassificationViewModel_HiltModules.BindsModule.class,
          VideoPlayerViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Makes ActivityC a child of ActivityRetainedC; its Builder is bound to
   * ActivityComponentBuilder, which ActivityRetainedC exposes through
   * ActivityComponentManager.ActivityComponentBuilderEntryPoint.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Activity-scoped component; implementing MainActivity_GeneratedInjector places
   * injectMainActivity here, so MainActivity receives its members from this component and can use
   * activity-, retained- and singleton-level bindings. Its two builder modules make FragmentC and
   * ViewC its children, and the matching builder entry points hand their builders to Hilt's
   * managers.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityComponentBuilder {
    }
  }

  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          DownloadViewModel_HiltModules.KeyModule.class,
          FolderDetailViewModel_HiltModules.KeyModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          ImageViewerViewModel_HiltModules.KeyModule.class,
          PaymentViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          SmartClassificationViewModel_HiltModules.KeyModule.class,
          VideoPlayerViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in SingletonC, making ActivityRetainedC a direct child of the root; its builder
   * reaches Hilt through the ActivityRetainedComponentBuilderEntryPoint that SingletonC
   * implements.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in SingletonC, so each service component sits directly under the root and cannot see
   * activity-level bindings; SingletonC hands out the builder through
   * ServiceComponentManager.ServiceComponentBuilderEntryPoint.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Service-scoped child of SingletonC that installs no modules, so it adds no module bindings to
   * what the root provides.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
          ApplicationContextModule.class,
          DatabaseModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          NetworkModule.class,
          DownloadWorker_HiltModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements XgetApplication_GeneratedInjector, XgetAppEntryPoint, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }
}
