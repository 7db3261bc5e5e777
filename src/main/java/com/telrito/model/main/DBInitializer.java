package com.telrito.model.main;

public class DBInitializer {
}
