package com.telrito.aplication;

public class FtpServerMgr {
}
