package com.telrito.model.mgr;

public class BackupUtil {
}
