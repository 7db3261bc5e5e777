package com.telrito.common.logger.start;

public class LogStartup {
}
