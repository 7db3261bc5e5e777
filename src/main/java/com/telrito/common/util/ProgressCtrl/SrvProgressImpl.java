package com.telrito.common.util.ProgressCtrl;

public class SrvProgressImpl {
}
