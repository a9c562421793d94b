/*
 * Empty class that declares no fields or methods.
 */
package net.evmebex.bokaiyun.util;

public class KeyboardUtil {
}
