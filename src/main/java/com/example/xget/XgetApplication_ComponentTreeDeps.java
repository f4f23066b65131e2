/*
 * Empty final class with no fields, methods or state of its own.
 */
package com.example.xget;

public final class XgetApplication_ComponentTreeDeps {
}
