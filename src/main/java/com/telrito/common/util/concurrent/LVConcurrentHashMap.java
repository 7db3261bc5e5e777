package com.telrito.common.util.concurrent;

public class LVConcurrentHashMap {
}
