package com.telrito.common.spark;

public class CommitFilesInfo {
}
