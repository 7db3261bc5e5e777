package com.telrito.common.util.ProgressCtrl;

public class ProgressControllerFEImpl {
}
