package com.telrito.jmxfw.util.rmi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The extra addresses a client may reach this process's RMI services at.
 */
public class RmiAutoClientSocketFactory {

	/** One address a line; lines starting with # are comments. */
	public static final String RMI_LIST_CONFIG = "conf/rmi_ip_list.conf";

	public static List<String> loadRmiListConfig() {
		List<String> lst = new ArrayList<String>();
		File fl = new File(RMI_LIST_CONFIG);
		if (!fl.isFile())
			return lst;
		try {
			for (String line : Files.readAllLines(fl.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#"))
					lst.add(line);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return lst;
	}
}
