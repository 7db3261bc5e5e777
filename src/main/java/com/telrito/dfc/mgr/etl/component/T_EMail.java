/*
 * Sends a plain-text email as a pipeline step. Server, port, credentials, addresses, subject and
 * body are held as strings. They are loaded from and saved to attributes of a `<mail>` element
 * inside `<extends>`, with the body as its text. On execution the parent step runs first, then
 * each string setting passes through convertString, which substitutes global runtime parameters
 * into it. The message is then sent through SimpleMailSender, and the parent's data provider is
 * returned unchanged.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.mail.MailSenderInfo;
import com.telrito.common.util.mail.SimpleMailSender;
import com.telrito.dfc.mgr.etl.AbstractTransformer;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class T_EMail extends AbstractTransformer{
	String _mailTo;
	String _mailFrom;
	String _mailServerHost;
	/**
	 * Default SMTP port, kept only until a `<mail>` element is parsed, which replaces it with its
	 * mail_server_port attribute.
	 */
	String _mailServerPort="25";
	String _userName;
	String _password;
	boolean _validate=false;
	String _subject;
	String _content;

	public T_EMail(){
	}

	public String getMailTo() {
		return _mailTo;
	}

	public void setMailTo(String mailTo) {
		this._mailTo = mailTo;
	}

	public String getMailFrom() {
		return _mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this._mailFrom = mailFrom;
	}

	public String getMailServerHost() {
		return _mailServerHost;
	}

	public void setMailServerHost(String mailServerHost) {
		this._mailServerHost = mailServerHost;
	}

	public String getMailServerPort() {
		return _mailServerPort;
	}

	public void setMailServerPort(String mailServerPort) {
		this._mailServerPort = mailServerPort;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		this._userName = userName;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String _password) {
		this._password = _password;
	}

	public boolean isValidate() {
		return _validate;
	}

	public void setValidate(boolean validate) {
		this._validate = validate;
	}

	public String getSubject() {
		return _subject;
	}

	public void setSubject(String subject) {
		this._subject = subject;
	}

	public String getContent() {
		return _content;
	}

	public void setContent(String content) {
		this._content = content;
	}

	/**
	 * With no `<mail>` child nothing changes; otherwise every field is replaced from the
	 * attributes, and mail_validate is read with false as its default.
	 */
	public void parseXMLExtend(Element extElement){
		Element eleMail = extElement.element( "mail" );
		if (eleMail !=null){
			_mailTo = eleMail.attributeValue("mail_to");
			_mailFrom = eleMail.attributeValue("mail_from");
			_mailServerHost = eleMail.attributeValue("mail_server");
			_mailServerPort = eleMail.attributeValue("mail_server_port");
			_userName = eleMail.attributeValue("mail_user");
			_password = eleMail.attributeValue("mail_password");
			_subject = eleMail.attributeValue("mail_subject");
			_validate=ToolUtilities.getBoolean(eleMail.attributeValue("mail_validate"),false);
			_content=eleMail.getText();
		}
	}
	/**
	 * Builds its own `<extends>` element instead of calling the parent's saveXMLExtend; the
	 * attribute names match parseXMLExtend so a saved step reloads with the same values.
	 */
	public Element saveXMLExtend(){
		Element eleExt = DocumentFactory.getInstance().createElement("extends");
		Element eleMail=DocumentFactory.getInstance().createElement("mail");
		eleMail.setAttributeValue("mail_to", _mailTo);
		eleMail.setAttributeValue("mail_from", _mailFrom);
		eleMail.setAttributeValue("mail_server", _mailServerHost);
		eleMail.setAttributeValue("mail_server_port", _mailServerPort);
		eleMail.setAttributeValue("mail_user", _userName);
		eleMail.setAttributeValue("mail_password", _password);
		// Written as "true" or "false" so parseXMLExtend can read it back.
		eleMail.setAttributeValue("mail_validate", _validate+"");
		eleMail.setAttributeValue("mail_subject", _subject);
		eleMail.setText(_content);
		eleExt.add(eleMail);
		return eleExt;
	}
	public Object clone(){
		T_EMail o = (T_EMail)super.clone();
		o._mailServerHost=_mailServerHost;
		o._mailServerPort=_mailServerPort;
		o._userName=_userName;
		o._password=_password;
		o._mailFrom=_mailFrom;
		o._mailTo=_mailTo;
		o._subject=_subject;
		o._content=_content;
		o._validate=_validate;
		return o;
	}
	
	public DataProviderIntf excute(TRuntimeContext RC) throws Exception {
		DataProviderIntf dpi=super.excute(RC);
		MailSenderInfo info=new MailSenderInfo();
		
		// Placeholders are resolved at send time from the current context's global parameters, so
		// one configured step can produce different host, recipients or text on each run.
		info.setMailServerHost(convertString(getMailServerHost(),RC));
		info.setMailServerPort(convertString(getMailServerPort(),RC));
		info.setUserName(convertString(getUserName(),RC));
		info.setPassword(convertString(getPassword(),RC));
		info.setToAddress(convertString(getMailTo(),RC));
		info.setFromAddress(convertString(getMailFrom(),RC));
		info.setSubject(convertString(getSubject(),RC));
		info.setContent(convertString(getContent(),RC));
		// The validate flag is passed as is; only string settings go through substitution.
		info.setValidate(isValidate());
		SimpleMailSender.sendTextMail_WithException(info);
		return dpi;
	}
	/**
	 * For each global parameter whose key occurs in the text, every occurrence is replaced with
	 * the value's string form, using "" as the default for the value. Each replacement works on
	 * the already substituted text, in the map's iteration order, so a value containing another
	 * key can be replaced again. Example: with {"$DAY$" -> "Monday"}, "Report for $DAY$" becomes
	 * "Report for Monday". Null text is returned as null.
	 */
	public static String convertString(String text,TRuntimeContext rc){
		if(text == null) return text;
		for(Map.Entry<String,Object> entry:rc.getGlobalParams().entrySet()){
			// The indexOf check skips keys absent from the text, avoiding a replace call for each
			// of them.
			if(text.indexOf(entry.getKey())>=0){
				String sV=ToolUtilities.getString(entry.getValue(),"");
				text=ToolUtilities.replaceAll(text, entry.getKey(), sV);
			}
		}
		return text;
	}
}
