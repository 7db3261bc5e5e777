package com.telrito.client.util.lazy;

public class LazyPool {
}
