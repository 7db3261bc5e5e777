package org.mvel2.rmtLaunch; public class RemoteLaunchHost  {}
