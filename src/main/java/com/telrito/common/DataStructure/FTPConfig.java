package com.telrito.common.DataStructure;

public class FTPConfig {
}
