package com.telrito.common.util.javac;

/** Marks the agent that downloads and installs the plugin class loaders. */
public interface PluginAgentIntf {
}
