package com.telrito.common.util.cjson;

public class CJson {
}
