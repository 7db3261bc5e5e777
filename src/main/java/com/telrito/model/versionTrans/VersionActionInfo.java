package com.telrito.model.versionTrans;

public class VersionActionInfo implements java.io.Serializable {
}
