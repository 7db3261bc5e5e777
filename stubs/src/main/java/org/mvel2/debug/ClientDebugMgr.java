package org.mvel2.debug; public class ClientDebugMgr  {}
