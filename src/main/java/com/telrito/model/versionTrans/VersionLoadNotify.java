package com.telrito.model.versionTrans;

public class VersionLoadNotify implements java.io.Serializable {
}
