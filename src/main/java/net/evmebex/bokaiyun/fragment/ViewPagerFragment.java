/*
 * Declares an empty class with no fields, methods or superclass.
 */
package net.evmebex.bokaiyun.fragment;

public class ViewPagerFragment {
}
