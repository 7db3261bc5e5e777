package com.telrito.common.util.mail;

public class MailSenderInfo {
}
