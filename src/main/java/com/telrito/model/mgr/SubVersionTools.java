package com.telrito.model.mgr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;

import com.telrito.model.exception.McException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.ModelExt;

/**
 * Reads exported objects against models kept with them (e.g. in a version store) rather than
 * the models of the database.
 */
public class SubVersionTools {

	private SubVersionTools() {
	}

	/** The models to read objects with, by class name. */
	public static class SubVersionContext {
		private final Map<String, ModelExt> models;

		public SubVersionContext(Map<String, ModelExt> models) {
			this.models = models == null ? new HashMap<String, ModelExt>() : models;
		}

		public ModelExt getModel(String className) {
			return models.get(className);
		}
	}

	/** The objects of a class in an export file, typed by the context's model of the class. */
	public static List<ManagedData> restoreDatasFromFile(SubVersionContext ctx, String className, File file,
			String encoding, boolean ignoreError) throws DocumentException, McException {
		Element root;
		try {
			root = BackupUtil.parse(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new McException("Can not read " + file + ": " + e.getMessage(), e);
		}
		ModelExt model = ctx.getModel(className);
		HashMap<String, AttributeType> types = new HashMap<String, AttributeType>();
		if (model != null) {
			for (Attribute a : model.getLstAttr()) {
				types.put(a.getName(), a.toAttributeType());
			}
		}
		List<ManagedData> l = new ArrayList<ManagedData>();
		for (Element e : root.elements(BackupUtil.E_MO)) {
			if (className != null && !className.equals(e.attributeValue("class"))) {
				continue;
			}
			try {
				MDBase mo = new MDBase(e.attributeValue("class"));
				mo.setDBAccessTable(model != null && model.getTableName() != null ? model.getTableName()
						: e.attributeValue("table"));
				mo.setModelAttributeTypes(types);
				BackupUtil.ManagedDataFromElmentWithoutPDN(mo, e, encoding);
				String pdn = e.attributeValue("PDN");
				mo.setPDN(pdn == null ? "" : pdn);
				l.add(mo);
			} catch (McException | RuntimeException err) {
				if (!ignoreError) {
					throw err;
				}
			}
		}
		return l;
	}
}
