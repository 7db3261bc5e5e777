package com.telrito.model.inf.usertype.convertor;

public class MOConvertor {
}
