/*
 * Declares the hook that injects XgetApplication's members; SingletonC implements it.
 */
package com.example.xget;

public interface XgetApplication_GeneratedInjector {
  void injectXgetApplication(XgetApplication xgetApplication);
}
