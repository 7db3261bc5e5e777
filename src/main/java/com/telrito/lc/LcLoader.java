package com.telrito.lc;

public class LcLoader {
}
