package com.telrito.model.versionTrans;

public class VersionControlImpl implements java.io.Serializable {
}
