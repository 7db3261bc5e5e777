package com.telrito.common.util;

import java.io.File;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/** Reads XML files. */
public class XmlHandler {

	/** The root element of the XML file. */
	public static Element getXmlRootFromFile(String sFile) throws DocumentException {
		return new SAXReader().read(new File(sFile)).getRootElement();
	}
}
