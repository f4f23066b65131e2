/*
 * Declares the hook that fills MainActivity's injected members; ActivityC implements it.
 */
package com.example.xget;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
