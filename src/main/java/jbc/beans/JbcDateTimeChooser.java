package jbc.beans;

public class JbcDateTimeChooser {
}
