package com.telrito.common.util.MultiPage;

public class MultiPageResult<T> {
}
