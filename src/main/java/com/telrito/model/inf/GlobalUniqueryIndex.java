package com.telrito.model.inf;

public class GlobalUniqueryIndex {
}
