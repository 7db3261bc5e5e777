package com.cdao.gui;
public class CDoEditorView {}
