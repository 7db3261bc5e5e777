package com.cdao.gui;
public class CDoTablePanel {}
