package com.telrito.model.mgr;

public class SubVersionTools {
}
