package com.telrito.dfc.mgr;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * A PIM brought in as Tool > Transfer data > Import brings one (RecoveryMgr.doImportPIM:
 * mdaMgr.restoreModeFromString of the model file another server exported, which has no licence
 * check); no PIM is created here, so the licence check stays in force.
 */
public class ImportedPim {

	/** Imports the PIM model file of a PIM named name with these attributes; returns its model. */
	public static Model importPim(String name, Attribute... attrs) throws Exception {
		return importPim(name, PIMBase.class, attrs);
	}

	/** The same for a PIM on another base (e.g. SCmpBase for a SQL component). */
	public static Model importPim(String name, Class<?> base, Attribute... attrs) throws Exception {
		mdaMgr mgr = mdaMgr.getInstance();
		ModelExt ext = new ModelExt();
		ext.setName(name);
		ext.setFullName(mdaMgr.PIM_PACKAGE + "." + name);
		ext.setPackage(mgr.getPackageByName(mdaMgr.PIM_PACKAGE).getRDN());
		ext.setLstAttr(Arrays.asList(attrs));
		Element root = DocumentHelper.createElement(BackupUtil.E_MODEL_FILE);
		Element meta = BackupUtil.ModelextToElment(ext, "UTF-8", false);
		meta.addAttribute("base", MDUtil.getClassNameForMo(base));
		root.add(meta);
		root.addElement(BackupUtil.E_DATAS);
		mgr.restoreModeFromString(root.asXML().getBytes(StandardCharsets.UTF_8), false, false, true);
		return BaseMgr.getInstance().getModelByClassName(mdaMgr.PIM_PACKAGE + "." + name);
	}
}
