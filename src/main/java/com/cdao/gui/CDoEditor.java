package com.cdao.gui;
public class CDoEditor {}
