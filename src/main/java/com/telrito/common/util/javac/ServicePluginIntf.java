package com.telrito.common.util.javac;

/** Marks a service plugin that {@link ClassFactory#getServicePlugin} hands out, one per class. */
public interface ServicePluginIntf {
}
