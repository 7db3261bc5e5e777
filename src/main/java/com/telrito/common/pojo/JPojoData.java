package com.telrito.common.pojo;

public class JPojoData {
}
