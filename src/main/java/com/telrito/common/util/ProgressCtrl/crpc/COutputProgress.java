package com.telrito.common.util.ProgressCtrl.crpc;

public class COutputProgress {
}
