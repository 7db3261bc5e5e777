package com.telrito.dfc.mgr.importExport;

import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDUtil;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.DFlowPattern.DfpFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.component.CmpFolder;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.FBomFolder;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.ResourceMo;
import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfMo;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * These are static helpers that move catalog trees and settings between the server and files.
 * Folder catalogs use a root/folder/mo XML layout, and flow resource settings use JSON. Each
 * import reads back the layout its export writes.
 */
public class DataUtil {

	/**
	 * 导出构件文件夹
	 * @param selFolder
	 * @param intf
	 * @throws RemoteException
	 * @throws Exception
	 */
	public static void exportCmpFolders(File selFolder, dfcIntf intf) throws RemoteException, Exception {
		// The same encoding is used to serialize the XML and to write it, so the bytes on disk
		// match the declaration.
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportOneMoFolder(intf, rootEle, intf.getCmpRoot()); // 创建文件夹的树结构
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		// The declaration names UTF-8, which matches the encoding used to write the file.
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(selFolder.getAbsolutePath() + "/" + "ComponentCatalog.cmpFolder", sXml, sEncode); // 将树结构写入到构件文件夹（*.cmpFolder）
	}

	/**
	 * 导出固定用量 BOM 文件夹
	 * @param dstFolder		导出目录
	 * @param intf			dfcIntf
	 * @throws RemoteException
	 * @throws Exception
	 */
	public static void exportFbomFolders(File dstFolder, dfcIntf intf) throws RemoteException, Exception {
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportOneMoFolder(intf, rootEle, intf.getFBomRoot());// 创建文件夹的树结构
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(dstFolder.getAbsolutePath() + "/" + "FBomCatalog.fbomFolder", sXml, sEncode); // 将树结构写入到固定用量BOM文件夹（*.fbomFolder）
	}

	/**
	 * 导出 数据流模式 文件夹
	 * @param dstFolder		导出目录
	 * @param intf			dfcIntf
	 * @throws RemoteException
	 * @throws Exception
	 */
	public static void exportDfpFolders(File dstFolder, dfcIntf intf) throws RemoteException, Exception {
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportOneMoFolder(intf, rootEle, intf.getDFPRoot());// 创建文件夹的树结构
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(dstFolder.getAbsolutePath() + "/" + "DataFlowPatternCatalog.dfpFolder", sXml, sEncode); // 将树结构写入到数据流模板文件夹（*.dfpFolder）
	}

	/**
	 * 递归地导出 树形结构 folder 节点
	 * @param intf
	 * @param eleParent
	 * @param pMo
	 * @throws Exception
	 */
	public static void exportOneMoFolder(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception {
		List<ManagedData> lstChild = intf.getFolderChild(pMo.getRDN());
		// A root with no children still yields a file that holds only an empty root element.
		if (ToolUtilities.isObjectEmpty(lstChild))
			return;
		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstChild) {
			if (child instanceof FolderMo) {
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((FolderMo) child).getName());
				eleParent.add(ele);
				exportOneMoFolder(intf, ele, child);
			} else {
				// Null children are dropped. Folders become nested "folder" elements, so the file
				// mirrors the tree below the root, which is itself not written.
				if (child != null) {
					Element ele = doc.createElement("mo");
					// Import resolves this value again. Components are looked up by GUID, while
					// DFP and FBom entries are looked up by name. An entry that resolves to
					// nothing is left where it is.
					String name = PIMBase.getGUID(child); // 模型的唯一标识，为空时使用模型名称
					if (ToolUtilities.isStringEmpty(name))
						name = child.getName();
					ele.addAttribute("name", name);
					eleParent.add(ele);
				}

			}
		}
	}

	/**
	 * 导入构件文件夹
	 * @param dfcintf
	 * @param file
	 * @throws Exception
	 */
	public static void importCmpFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception {
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles) {
			importOneCmpFolder(dfcintf, ele, null, ignoreVersion);
		}
	}


	/**
	 * 导入一个构件文件夹
	 * @param dfcintf
	 * @param element
	 * @param parentFolder
	 * @throws Exception
	 */
	public static void importOneCmpFolder(dfcIntf dfcintf, Element element, CmpFolder parentFolder, boolean ignoreVersion) throws Exception {
		// A null parent means the element is top level and is created under the component root.
		String sParentFolder = parentFolder == null ? dfcintf.getCmpRoot().getRDN() : parentFolder.getRDN(); // 设置导入位置，为文件夹参数或是根节点
		if (ToolUtilities.isStringEqual(element.getName(), "folder")) { // 文件夹
			String folderName = element.attributeValue("name");
			CmpFolder newFolder = dfcintf.saveCmpFolder(folderName, sParentFolder, false); // 创建构件文件夹
			// 递归地创建子目录
			List<Element> lstChild = element.elements();
			// The folder has already been created at this point, so an empty folder element still
			// produces a folder.
			if (ToolUtilities.isObjectEmpty(lstChild))
				return;
			for (Element eleChild : lstChild) { // 循环创建子文件夹
				importOneCmpFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "mo")) { // 模型

			String sPsmName = element.attributeValue("name");
			ManagedData psm = dfcintf.getPSMByGUID(sPsmName);
			if (psm != null)
				dfcintf.moveMo2Folder(psm.getRDN(), sParentFolder, ignoreVersion);
		}
	}

	/**
	 * 导入数据流文件夹
	 * @param dfcintf
	 * @param file
	 * @throws Exception
	 */
	public static void importDfpFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception {
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles) {
			importOneDfpFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	/**
	 * 参照 importOneCmpFolder
	 * 导入一个数据流模板文件夹
	 * @param dfcintf
	 * @param element		导入的文件源
	 * @param parentFolder	导入文件的父文件夹
	 * @throws Exception
	 */
	public static void importOneDfpFolder(dfcIntf dfcintf, Element element, DfpFolder parentFolder, boolean ignoreVersion) throws Exception {
		String sParentFolder = parentFolder == null ? dfcintf.getDFPRoot().getRDN() : parentFolder.getRDN(); // 设置导入位置，为文件夹参数或是根节点
		if (ToolUtilities.isStringEqual(element.getName(), "folder")) { // 文件夹 - 创建文件，添加和创建它的子节点
			String folderName = element.attributeValue("name");
			DfpFolder newFolder = dfcintf.saveDfpFolder(folderName, sParentFolder, false); // 创建数据流模板文件夹
			// 递归地创建子目录
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild))
				return;
			for (Element eleChild : lstChild) { // 循环创建子文件夹和子模型
				importOneDfpFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "mo")) { // 模型
			String sDfpName = element.attributeValue("name");
			DFP dfp = dfcintf.getDfpByName(sDfpName);
			if (dfp != null)
				dfcintf.moveMo2Folder(dfp.getRDN(), sParentFolder, ignoreVersion);
		}
	}

	/**
	 * 导入固定用量 BOM 文件夹
	 * @param dfcintf		dfcIntf
	 * @param file			导入文件名
	 * @param ignoreVersion
	 * @throws Exception
	 */
	public static void importFBomFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception {
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles) {
			importOneFBomFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	/**
	 * 参照 importOneCmpFolder
	 * 导入一个固定用量 BOM 文件夹
	 * @param dfcintf		dfcIntf
	 * @param element		导入的文件源
	 * @param parentFolder	导入文件的父文件夹
	 * @throws Exception
	 */
	public static void importOneFBomFolder(dfcIntf dfcintf, Element element, FBomFolder parentFolder, boolean ignoreVersion) throws Exception {
		String sParentFolder = parentFolder == null ? dfcintf.getFBomRoot().getRDN() : parentFolder.getRDN(); // 设置导入位置，为文件夹参数或是根节点
		if (ToolUtilities.isStringEqual(element.getName(), "folder")) { // 文件夹 - 创建文件，添加和创建它的子节点
			String folderName = element.attributeValue("name");
			FBomFolder newFolder = dfcintf.saveFBomFolder(folderName, sParentFolder, false); // 创建固定用量BOM文件夹
			// 递归地创建子目录
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild))
				return;
			for (Element eleChild : lstChild) { // 循环创建子文件夹和子模型
				importOneFBomFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "mo")) { // 模型
			String sFBomName = element.attributeValue("name");
			FBom fbom = dfcintf.getFBomByName(sFBomName);
			if (fbom != null)
				dfcintf.moveMo2Folder(fbom.getRDN(), sParentFolder, ignoreVersion);
		}
	}

	/**
	 * 导入单个FBOM
	 * @param fbomFile
	 * @param intf
	 * @throws Exception
	 */
	public static FBom importFBom(File fbomFile, dfcIntf intf) throws Exception {
		// Files without an xml extension return null without being read.
		if (!ToolUtilities.isStringEqual(ToolUtilities.getExtOfFile(fbomFile.getName()), "xml", true))
			return null; // 仅处理 xml 文件
		List<ManagedData> lstMos = BackupUtil.restoreDatasFromString(MDUtil.getClassNameForMo(FBom.class), fbomFile.getAbsolutePath(), false);
		if (ToolUtilities.isObjectEmpty(lstMos))
			return null;
		// Only the first restored object is used, and it must be an FBom.
		ManagedData mo = lstMos.get(0);
		if (mo != null && mo instanceof FBom) {
			FBom xmlBom = (FBom) mo;
			FBom existBom = intf.getFBomByName(xmlBom.getName());
			if (existBom == null) { // 新增BOM
				xmlBom.setPDN(intf.getFBomRoot().getRDN());
				return (FBom) intf.createMo(xmlBom);
			} else {
				// The match is by name. An existing BOM keeps its ID and parent, so the update
				// replaces it in place. A new BOM goes under the FBom root.
				xmlBom.setID(existBom.getID()); // 沿用已有BOM的ID，按修改处理
				xmlBom.setPDN(existBom.getPDN());
				return (FBom) intf.updateMo(xmlBom);
			}
		}
		return null;
	}

	/**
	 * 从文件导入一个队列中的节点列表
	 * @param proCtrl
	 * @param flowRoot
	 * @param queue
	 * @param file
	 * @param intf
	 * @throws Exception
	 */
	public static void importOneEQueueList(ProgressControllerFEIntf proCtrl, EFlowMo flowRoot, EFlowQueue queue, File file, boolean ignoreVersion, dfcIntf intf) throws Exception {
		try {
			// The return statements sit inside the try, so sendFinishProcess still runs when the
			// file is missing or empty, as well as on cancel or failure.
			if (!file.exists())
				return; // 文件不存在，忽略导入步骤

			ProgressCtrlUtil.sendProcess(proCtrl, 1, "Begin import file : " + file.getAbsolutePath(), true);

			List<String> allLines = ToolUtilities.readFileLines(file.getAbsolutePath(), "UTF-8");
			if (ToolUtilities.isObjectEmpty(allLines))
				return; // 没有数据

			int iCnt = allLines.size();
			// The maximum is the line count and each line reports its index, so the bar tops out
			// at iCnt - 1 before the finish call.
			ProgressCtrlUtil.setMaximum(proCtrl, iCnt);
			for (int i = 0; i < iCnt; i++) {
				ProgressCtrlUtil.assertCancel(proCtrl); // 判断是否已用户取消
				int iPer = i * 100 / iCnt;
				String sLine = allLines.get(i);
				ProgressCtrlUtil.sendProcess(proCtrl, i, dfcutil.getString("Import nodes to queue") + " : " + (queue == null ? "" : queue.getQueueName()) + " ( " + i + " / " + iCnt + ")", true);
				// Each line is trimmed before it is sent, so a blank line arrives as an empty
				// string. A null queue passes a null queue RDN.
				intf.importEQueueList(flowRoot.getRDN(), queue == null ? null : queue.getRDN(), sLine.trim(), ignoreVersion);
			}
		} finally {
			ProgressCtrlUtil.sendFinishProcess(proCtrl); // 完成任务
		}
	}

	/**
	 * 单个队列或队列组的导入
	 * @param proCtrl				进度控制对象
	 * @param flowRoot				流根
	 * @param pdn					父级队列组rdn
	 * @param eleQueueOrGroup		队列或队列组的xml节点
	 * @param queueListFolder		队列文件夹
	 * @param intf
	 * @throws Exception
	 */
	public static void importOneEQueueOrGroup(ProgressControllerFEIntf proCtrl, EFlowMo flowRoot, String pdn, Element eleQueueOrGroup, File queueListFolder, boolean ignoreVersion, dfcIntf intf) throws Exception {
		if (eleQueueOrGroup.getName().equals("queue")) { // 队列导入，导入后再导入ID列表文件
			EFlowQueue newQueue = new EFlowQueue();
			Element eleName = eleQueueOrGroup.element("queue_name");
			eleName.getText();
			newQueue.setQueueName(eleName.getText());
			// Missing status or max_size attributes fall back to 0.
			newQueue.setStatus(ToolUtilities.getInteger(eleQueueOrGroup.attributeValue("status"), 0));
			newQueue.setMaxRunSize(ToolUtilities.getInteger(eleQueueOrGroup.attributeValue("max_size"), 0));
			newQueue = intf.importEQueue(flowRoot, pdn, newQueue, ignoreVersion);
			// 再导入队列列表的ID数据
			String sFileID = eleQueueOrGroup.attributeValue("unique_id"); // 队列唯一标识id，用于设置导出的ID文件 的名称
			// Node IDs are read from "<unique_id>.queue" in queueListFolder. If that file is
			// absent, the queue is created with no nodes.
			importOneEQueueList(proCtrl, flowRoot, newQueue, new File(queueListFolder.getAbsolutePath() + "/" + sFileID + ".queue"), ignoreVersion, intf);
		} else if (eleQueueOrGroup.getName().equals("queue_group")) { // 队列组导入，再递归导入其子节点
			DCQueueGroup group = new DCQueueGroup();
			// getText returns only this element's own text, so the queue and group children do not
			// leak into the group name.
			group.setName(eleQueueOrGroup.getText().trim());
			// The group must be imported first, because its RDN becomes the pdn of every child.
			group = intf.importQueueGroup(pdn, group, ignoreVersion);
			List<Element> lstChild = eleQueueOrGroup.elements();
			if (ToolUtilities.isObjectEmpty(lstChild))
				return;
			int iCnt = lstChild.size();
			for (int i = 0; i < iCnt; i++) {
				Element eleChild = lstChild.get(i);
				// Each child gets an equal slice of the 0–100 range. With 3 children the slices
				// are 0–33, 33–66 and 66–100, so the last slice always ends at exactly 100.
				importOneEQueueOrGroup(new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, proCtrl), flowRoot, group.getRDN(), eleChild, queueListFolder, ignoreVersion, intf);
			}
		}
	}

	/**
	 * 导出UDF库
	 * @param dstFile
	 * @param intf
	 * @param pMo
	 */
	public static void exportUdfLibrary(String dstFile, dfcIntf intf, ManagedData pMo) throws Exception {
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportUdfLibrary(intf, rootEle, pMo);
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(dstFile, sXml, sEncode);
	}

	/**
	 * A null pMo starts the export at the UDF root.
	 */
	public static void exportUdfLibrary(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception {
		if (pMo == null)
			pMo = intf.getUdfRoot();
		List<ManagedData> lstUdfLib = intf.getChildMos(pMo.getRDN());
		if (ToolUtilities.isObjectEmpty(lstUdfLib))
			return;

		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstUdfLib) {
			if (child instanceof UdfLibrary) {
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((UdfLibrary) child).getName());
				eleParent.add(ele);
				exportUdfLibrary(intf, ele, child);
			} else if (child instanceof UdfMo) {
				// Each UDF is serialized separately and nested inside its own "mo" element.
				// importOneUdfLib restores every child of a "mo" element.
				String s = intf.dumpDatasToString(ToolUtilities.newArrayList(child), "UTF-8", false);
				Element ele = doc.createElement("mo");
				ele.add(ToolUtilities.xmlString2Element(s));
				eleParent.add(ele);
			}
		}
	}

	/**
	 * 导入UDF文件夹
	 * @param dfcintf
	 * @param file
	 * @throws Exception
	 */
	public static void importUdfLib(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception {
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles) {
			importOneUdfLib(dfcintf, ele, null, ignoreVersion);
		}
	}

	/**
	 * 导入一个UDF库
	 * @param dfcintf
	 * @param element
	 * @param parentFolder
	 * @throws Exception
	 */
	public static void importOneUdfLib(dfcIntf dfcintf, Element element, UdfLibrary parentFolder, boolean ignoreVersion) throws Exception {
		// A null parent means the UDF root, which is the same default the export uses.
		parentFolder = parentFolder == null ? dfcintf.getUdfRoot() : parentFolder;
		if (ToolUtilities.isStringEqual(element.getName(), "folder")) { // 文件夹
			String folderName = element.attributeValue("name");
			UdfLibrary newFolder = (UdfLibrary) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(UdfLibrary.class));
			newFolder.setName(folderName);
			newFolder.setPDN(parentFolder.getRDN());
			newFolder = (UdfLibrary) dfcintf.saveNamedMo(newFolder, false);
			// 递归地创建子目录
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild))
				return;
			for (Element eleChild : lstChild) {
				importOneUdfLib(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "mo")) { // UDF对象
			for (Object subEle : element.elements()) {
				String eleTxt = ToolUtilities.xmlElement2String((Element) subEle, "UTF-8");
				List lstMo = dfcintf.restoreDatasFromString(MDUtil.getClassNameForMo(UdfMo.class), eleTxt.getBytes(), false);
				if (!ToolUtilities.isObjectEmpty(lstMo))
					dfcintf.saveUdf(parentFolder.getName(), (UdfMo) lstMo.get(0), ignoreVersion);
			}
		}
	}

	/**
	 * 导出资源模型数据
	 * @param dstFile
	 * @param intf
	 * @throws Exception
	 */
	public static void exportResourceMos(File dstFile, dfcIntf intf) throws Exception {
		// Every resource model is written, and the file is overwritten with the dump.
		String sXml = intf.dumpDatasToString((List) intf.getAllResourceMos(), "UTF-8", true);
		ToolUtilities.createFile(dstFile.getAbsolutePath(), sXml, "UTF-8");
	}

	/**
	 * 导入资源模型数据
	 * @param srcFile
	 * @param intf
	 * @throws Exception
	 */
	public static void importResourceMos(File srcFile, dfcIntf intf) throws Exception {
		List<ManagedData> lstMos = intf.restoreDatasFromString(MDUtil.getClassNameForMo(ResourceMo.class), ToolUtilities.readFile(srcFile.getAbsolutePath()), false);
		// Resources are imported one at a time in file order. An exception stops the loop, and the
		// earlier ones remain imported.
		for (ManagedData mo : lstMos) {
			intf.importResourceMo((ResourceMo) mo);
		}
	}

	/**
	 * 导出工艺资源设定到一个JSON文件
	 * @param progCtrl
	 * @param flows
	 * @param dstFile
	 * @param intf
	 * @throws Exception
	 */
	public static void exportEFlowResource(ProgressControllerFEIntf progCtrl, List<DCoreRoot> flows, File dstFile, dfcIntf intf) throws Exception {
		try {
			JSONArray allFlows = new JSONArray();
			int iCnt = flows.size();
			for (int i = 0; i < iCnt; i++) {
				DCoreRoot flow = flows.get(i);
				ProgressCtrlUtil.assertCancel(progCtrl);
				ProgressCtrlUtil.sendProcess(progCtrl, i * 100 / iCnt, SrvRes.getString("Export resource setting of flow") + " : " + flow.getName(), true);
				ChildProgress prog = new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, progCtrl);

				JSONArray prtList = new JSONArray();
				// Only EFlowMo flows with at least one node resource are written. The file is
				// still saved when nothing qualifies, and it then holds [].
				if (flow instanceof EFlowMo) {
					List<EFlowMgr.NodeResource> lstRes = intf.exportEFlowResource(flow.getRDN());
					if (!ToolUtilities.isObjectEmpty(lstRes)) {
						int cc = lstRes.size();
						int ipos = 0;
						for (EFlowMgr.NodeResource node : lstRes) {
							ProgressCtrlUtil.assertCancel(progCtrl);
							JSONObject obj = new JSONObject();
							// The keys n, r and i are the ones importEFlowResource reads back.
							// Renaming one here breaks the import of files written before the
							// change.
							obj.put("n", node.nodeName);
							obj.put("r", node.res);
							obj.put("i", node.resInterval);
							prtList.add(obj);

							// cc is at least 1 here because the list was checked for emptiness.
							// For example, with 4 nodes the reported positions are 0, 25, 50 and
							// 75.
							ProgressCtrlUtil.sendProcess(prog, ipos++ * 100 / cc, node.nodeName, true);
						}

						JSONObject oneFlow = new JSONObject();
						oneFlow.put("name", flow.getName());
						oneFlow.put("type", flow.getFlowType());
						oneFlow.put("data", prtList);
						allFlows.add(oneFlow);
					}
				}
			}

			ToolUtilities.saveFile(dstFile.getAbsolutePath(), allFlows.toString(), "UTF-8", false);
		} finally {
			// The stop signal is sent on success, on cancel and on failure alike.
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}
	}

	/**
	 * 从一个JSON文件导入工艺资源数据
	 * @param progCtrl
	 * @param file
	 * @param intf
	 * @throws Exception
	 */
	public static void importEFlowResource(ProgressControllerFEIntf progCtrl, File file, dfcIntf intf) throws Exception {
		try {
			ProgressCtrlUtil.sendProcess(progCtrl, 0, "Loading file : " + file.getName(), false);
			String s = new String(ToolUtilities.readFile(file.getAbsolutePath()), "UTF-8");
			JSONArray jsonData = JSONArray.fromObject(s);
			int posFlow = 0;
			int flowCnt = jsonData.size();
			for (Iterator it = jsonData.iterator(); it.hasNext();) {
				ProgressCtrlUtil.assertCancel(progCtrl);
				// This gives the same per-flow slice as the export. flowCnt cannot be zero here
				// because the loop body only runs when the array has an element.
				ChildProgress cProg = new ChildProgress(posFlow * 100 / flowCnt, (posFlow + 1) * 100 / flowCnt, progCtrl);
				posFlow++;
				JSONObject oneFlow = (JSONObject) it.next();
				String flowName = oneFlow.getString("name");
				oneFlow.getString("type");
				DCoreRoot flow = intf.getEFlowByName(flowName);
				if (flow == null)
					continue;
				JSONArray oneFlowPrd = oneFlow.getJSONArray("data");
				if (oneFlowPrd == null)
					continue;

				int posRow = 0;
				int rowCnt = oneFlowPrd.size();
				for (Iterator it2 = oneFlowPrd.iterator(); it2.hasNext();) {
					ProgressCtrlUtil.assertCancel(progCtrl);
					JSONObject oneRow = (JSONObject) it2.next();
					String name = ToolUtilities.getJsonString(oneRow, "n", null);
					String resNames = ToolUtilities.getJsonString(oneRow, "r", null);
					Map<String, Integer> mapNames = EFlowNodeMo.getResourceIDs(resNames);
					Map<String, Integer> mapRes = intf.convertResRdnMap(mapNames);
					// A row without "i" passes -1 as the interval.
					int interval = ToolUtilities.getJsonInt(oneRow, "i", -1);

					ProgressCtrlUtil.sendProcess(cProg, posRow * 100 / rowCnt, SrvRes.getString("Import resource setting") + " :  \"" + flowName + "\" : " + name, true);
					posRow++;

					// 调用接口导入资源数据
					String poolRdn = intf.findENodeRdnByName(flow.getRDN(), name);
					// Node names that do not resolve in this flow are skipped without error. Flows
					// that are not found by name are skipped at the earlier continue.
					if (!ToolUtilities.isStringEmpty(poolRdn))
						intf.updateEFlowResource(flow.getRDN(), poolRdn, mapRes, interval);
				}

			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}
	}
}
