package com.telrito.model.main;

public class Startup {
}
