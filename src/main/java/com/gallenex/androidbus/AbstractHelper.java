/*
 * Empty abstract base class; it declares no fields or methods.
 */
package com.gallenex.androidbus;

public abstract class AbstractHelper {
}
