/*
 * Declares an empty class with no fields or methods.
 */
package com.telrito.dfc.mgr;

public class AttachFileUtil
{
}
