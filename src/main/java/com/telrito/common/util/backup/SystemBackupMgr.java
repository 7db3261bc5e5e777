package com.telrito.common.util.backup;

public class SystemBackupMgr {
}
