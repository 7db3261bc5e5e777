package com.telrito.common.util.javac;

public class LvClassLine {
}
