package com.telrito.model.versionTrans;

public interface VersionIntf {
}
