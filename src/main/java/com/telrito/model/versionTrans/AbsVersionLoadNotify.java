package com.telrito.model.versionTrans;

public abstract class AbsVersionLoadNotify {
}
