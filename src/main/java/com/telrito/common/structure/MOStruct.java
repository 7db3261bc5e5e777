package com.telrito.common.structure;

public class MOStruct {
}
