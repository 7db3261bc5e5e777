package com.telrito.dfc.microService.msCache;

//指令过期通知
public class ActionExpiredException extends Exception
{

}
