package com.telrito.common.util.ssh;

public class SshUtil {
}
