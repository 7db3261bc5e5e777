package com.telrito.dfc.mgr.importExport;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreAdvFilter;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import jxl.Sheet;
import jxl.Workbook;
import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.StreamFlowFolder;
import modeldef.com.telrito.dfc.mda.PIMFolder;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class DataUtil
{

	public static void importOneQueueList(ProgressControllerFEIntf proCtrl, DCoreRoot flowRoot, DCoreQueue queue, File file, boolean ignoreVersion, dfcIntf intf) throws Exception
	{
		try
		{
			// This return is inside the try, so the finish message is still sent for a missing or
			// empty file.
			if (!file.exists()) { return; }
			ProgressCtrlUtil.sendProcess(proCtrl, 1, "Begin import file : " + file.getAbsolutePath(), true);
			List<String> allLines = ToolUtilities.readFileLines(file.getAbsolutePath(), "UTF-8");
			if (ToolUtilities.isObjectEmpty(allLines)) { return; }
			int iCnt = allLines.size();
			ProgressCtrlUtil.setMaximum(proCtrl, iCnt);
			for (int i = 0; i < iCnt; i++)
			{
				ProgressCtrlUtil.assertCancel(proCtrl);
				int iPer = i * 100 / iCnt;
				String sLine = allLines.get(i);
				ProgressCtrlUtil.sendProcess(proCtrl, i, dfcutil.getString("Import nodes to queue") + " : " + (queue == null ? "" : queue.getQueueName()) + " ( " + i + " / " + iCnt + ")", true);
				// Each line is taken as one node name, matching the one-name-per-line output of
				// exportQueueList. Blank lines are still sent as empty strings. A null queue
				// passes a null queue RDN.
				intf.importQueueList(flowRoot.getRDN(), queue == null ? null : queue.getRDN(), sLine.trim(), ignoreVersion);
			}

		} finally
		{
			ProgressCtrlUtil.sendFinishProcess(proCtrl);
		}
	}

	public static void exportQueueList(ProgressControllerFEIntf progCtrl, DCoreQueue queue, File selFolder, dfcIntf intf) throws Exception
	{
		DCoreRoot flowRoot = intf.getFlowByQueueOrGroup(queue.getRDN());
		// The filter limits the query to nodes of this queue within the queue's flow.
		DCoreAdvFilter filter = new DCoreAdvFilter(false, queue.getRDN());
		int iStartPos = 0;
		int iCount = 0;
		int iPageSize = 50;
		MultiPageResult rs = null;
		String sBuffer = "";
		for (;;)
		{
			ProgressCtrlUtil.assertCancel(progCtrl);
			rs = intf.queryViewCoreData(intf.getSystemView(), flowRoot, flowRoot.getOpTimeMill(), 1, null, filter, null, iStartPos, iPageSize);
			iCount = rs.getTotalCount();
			// The total is read before the data check, so every page refreshes iCount. Paging
			// stops at the first page with no data: with 120 nodes, pages start at 0, 50 and 100,
			// and the query at 150 ends the loop.
			if (rs == null || !rs.hasData()) { break; }
			// Paging is scaled to 0..90 so that 90..100 is left for the file write. With 50 of 120
			// nodes read, the progress sent is 50 * 90 / 120 = 37.
			ProgressCtrlUtil.sendProcess(progCtrl, iStartPos * 90 / iCount, dfcutil.getString("Export queue list") + " : " + queue.getName() + "(" + iStartPos + " / " + iCount + ")", true);
			for (Object obj : rs.getListData())
			{
				ProgressCtrlUtil.assertCancel(progCtrl);
				if (!(obj instanceof DCoreCacheNode)) { continue; }
				DCoreCacheNode coreNode = (DCoreCacheNode) obj;
				// One node name per line, the format importOneQueueList reads back.
				sBuffer = sBuffer + coreNode.getName() + "\n";
			}
			iStartPos += iPageSize;
		}
		// A queue with no nodes writes no file at all.
		if (ToolUtilities.isStringEmpty(sBuffer)) { return; }
		// The file is named after the queue ID, not its name.
		File fil = new File(selFolder.getAbsolutePath() + "/" + queue.getID() + ".queue");
		ProgressCtrlUtil.sendProcess(progCtrl, 90, "Begin write to file  : " + fil.getAbsolutePath(), true);
		ToolUtilities.createFile(fil.getAbsolutePath(), sBuffer, "UTF-8");
		ProgressCtrlUtil.sendProcess(progCtrl, 100, "End write to file  : " + fil.getAbsolutePath(), true);
	}

	public static void importSvPSMFrmExcel(ProgressControllerFEIntf proCtrl, SVSubject subject, Model pimModel, Collection<File> excelFiles, String sUser, dfcIntf intf) throws Exception
	{
		Workbook w = null;
		Sheet sheet = null;
		TemplateInfo info = new TemplateInfo();
		Map<String, Object> modelInfo = new TreeMap<String, Object>();
		List<String> headers = new ArrayList<String>();
		MDBase data = null;
		MultipleException exp = new MultipleException(dfcutil.getString("Import PSM Error"));
		//Attachment
		List<Attribute> attrs = null;
		Collection<Attribute> attachAttrs = new HashSet<Attribute>();
		File attachDir = null;
		boolean cancel = false;
		for (File excelFile : excelFiles)
		{
			int row = 0;
			int progress = 0;
			int max = 0;
			try
			{
				w = Workbook.getWorkbook(excelFile);
				sheet = w.getSheet(0);
				//read template info
				row = readTemplateInfo(sheet, info, row);
				//validate template info
				validatePsmTmpInfo(info);
				//read model info
				row = readModelInfo(sheet, modelInfo, row);
				//read header
				row = readHeader(sheet, headers, row);
				//read data
				max = sheet.getRows() - row;
				boolean zero = false;
				// An empty data area would give the progress bar a zero range. The range is forced
				// to 1, and after the loop the bar is moved to that 1 so it still shows as
				// finished.
				if (max == 0)
				{
					zero = true;
					max = 1;
				}
				ProgressCtrlUtil.setMaximum(proCtrl, max);
				//Attachments
				attrs = intf.getModelAttrList(pimModel.getRDN());
				collectAttachAttrs(info, attrs, attachAttrs);
				// Attachments are read only when the model has attachment attributes and a folder
				// named after the model sits beside the workbook. If that folder is missing, rows
				// are imported without attachments.
				if (!attachAttrs.isEmpty())
				{
					attachDir = new File(excelFile.getParentFile(), getAttachDirName(pimModel));
					if (!attachDir.exists())
					{
						attachDir = null;
					}
				}
				int len = sheet.getRows() - row;
				for (int i = 0; i < len; i++)
				{
					if (ProgressCtrlUtil.isCancel(proCtrl) || ProgressCtrlUtil.isTerminated(proCtrl))
					{
						cancel = true;
						break;
					}
					data = intf.newMoByModel(pimModel);
					data.setPDN(subject.getRDN());
					// readData returns the next row to read. The loop count is fixed beforehand as
					// the rows left after the header.
					row = readData(info, sheet, data, row, headers);
					//Attachments
					if (attachDir != null)
					{
						readAttachments(info, attachDir, data, row, attachAttrs, exp);
					}
					// A failed row is recorded and the loop moves on to the next row, so one bad
					// row does not stop the sheet.
					try
					{
						intf.importSvPSMFrmOutside(data, sUser);
					} catch (Exception e)
					{
						dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(e, true));
						exp.addException(e);
					}
					progress++;
					ProgressCtrlUtil.sendProcess(proCtrl, progress, dfcutil.getString("importing") + getNameText(data), true);
				}
				if (zero)
				{
					ProgressCtrlUtil.sendProcess(proCtrl, max, "", true);
				}
			} catch (Exception e)
			{
				dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(e, true));
				exp.addException(e);
			} finally
			{
				// The template info, headers, model info and attachment attributes are shared
				// across files, so they are reset here after every file. Otherwise the next
				// workbook would be parsed with this file's leftovers.
				close(w);
				w = null;
				sheet = null;
				data = null;
				headers.clear();
				modelInfo.clear();
				info.clear();
				attachAttrs.clear();
				attrs = null;
				attachDir = null;
				ProgressCtrlUtil.sendFinishProcess(proCtrl);
			}
			// A cancel seen inside the row loop stops the remaining files only after this file's
			// finally has closed the workbook. Rows already imported stay imported.
			if (cancel)
			{
				break;
			}
		}
		ProgressCtrlUtil.sendStopProcess(proCtrl);
		// All row and file errors are thrown together, and only after every file has been
		// attempted.
		if (exp.hasChildException()) { throw exp; }
	}

	public static void main(String[] args)
	{
		try
		{
			System.out.println(ToolUtilities.logString(parseJob("2.job1", 1), false));
			System.out.println(ToolUtilities.logString(parseJob("sdf.1", 1), false));
			System.out.println(ToolUtilities.logString(parseJob(".sdf", 1), false));
		} catch (Exception exp)
		{
			exp.printStackTrace();
		}
		Formula formula = new Formula("CB1020=CB1021+CB1022+CB1023");
		System.out.println(formula.getLefts());
		System.out.println(formula.getRights());
	}

	public static void exportPIMFolders(File selFolder, dfcIntf intf) throws RemoteException, Exception
	{
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportOnePIMFolder(intf, rootEle, null);
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		// The file starts with a UTF-8 XML declaration, matching the encoding used to write it.
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(selFolder.getAbsolutePath() + "/Export_PIM_Folder." + "folder", sXml, sEncode);
	}

	//Export the names of the given PIMs to a file, each placed after its basic model when already listed
	public static void exportPIMSequence(File dstFile, dfcIntf intf, Collection<Model> lstModels) throws Exception
	{
		List<Model> lstRet = new ArrayList<Model>();
		for (Model m : lstModels)
		{
			// A model whose basic model is already in the list goes right after it; any other
			// model goes to the front. For input A, B (basic A), C the result is C, A, B. For B
			// (basic A) followed by A, the result is A, B.
			String basic = intf.getBasicModel(m.getRDN());
			boolean inserted = false;
			if (!ToolUtilities.isStringEmpty(basic))
			{
				for (int i = 0; i < lstRet.size(); i++)
				{
					Model exist = lstRet.get(i);
					if (exist.getRDN().equals(basic))
					{
						lstRet.add(i + 1, m);
						inserted = true;
						break;
					}
				}
			}
			if (!inserted)
			{
				lstRet.add(0, m);
			}
		}
		// The PSM mirror model is always the last entry.
		lstRet.add(intf.getPsmMirrorModel());
		String sList = "";
		for (Model m : lstRet)
		{
			// Lines are separated by CRLF.
			sList += m.getName() + "\r\n";
		}
		ToolUtilities.saveFile(dstFile.getAbsolutePath(), sList, "UTF-8", false);
	}

	/**
	 * A null sPDN lists the top-level PIM tree. Folders nest recursively, PIMs are leaves, and
	 * other child types are left out.
	 */
	public static void exportOnePIMFolder(dfcIntf intf, Element eleParent, String sPDN) throws Exception
	{
		List<ManagedData> lstChild = intf.getPIMTreeChild(sPDN);
		if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstChild)
		{
			if (child instanceof PIMFolder)
			{
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((PIMFolder) child).getName());
				eleParent.add(ele);
				exportOnePIMFolder(intf, ele, child.getRDN());
			} else if (child instanceof Model)
			{
				Element ele = doc.createElement("pim");
				ele.addAttribute("name", ((Model) child).getName());
				eleParent.add(ele);
			}
		}
	}

	public static void importPIMFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception
	{
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles)
		{
			importOnePIMFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	public static void importOnePIMFolder(dfcIntf dfcintf, Element element, PIMFolder parentFolder, boolean ignoreVersion) throws Exception
	{
		String sParentFolder = parentFolder == null ? null : parentFolder.getRDN();
		// The folder is saved before its children so it can be their parent. A top-level folder is
		// saved with a null parent RDN.
		if (ToolUtilities.isStringEqual(element.getName(), "folder"))
		{
			String folderName = element.attributeValue("name");
			PIMFolder newFolder = dfcintf.savePIMFolder(folderName, sParentFolder, ignoreVersion);
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
			for (Element eleChild : lstChild)
			{
				importOnePIMFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "pim"))
		{
			String sPIMName = element.attributeValue("name");
			Model pimModel = dfcintf.getModelByPimName(sPIMName);
			// A PIM name that no longer matches a model is skipped silently. Elements other than
			// folder and pim are ignored.
			if (pimModel != null)
			{
				dfcintf.movePIM2Folder(pimModel.getRDN(), sParentFolder, ignoreVersion);
			}
		}
	}

	public static void exportScheduledFlowFolders(File selFolder, dfcIntf intf) throws RemoteException, Exception
	{
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		// Export starts from the scheduled flow root. Folders nest recursively, flows are leaves.
		exportSchFlowFolder(intf, rootEle, intf.getScheduledFlowRoot());
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(selFolder.getAbsolutePath() + "/Scheduled_Flow_Folder." + "folder", sXml, sEncode);
	}

	public static void exportStreamFlowFolders(File selFolder, dfcIntf intf) throws RemoteException, Exception
	{
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportStreamFlowFolder(intf, rootEle, intf.getStreamFlowRootRoot());
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		// This export uses the stream_folder extension. The import reads whatever file it is
		// given, whatever its extension.
		ToolUtilities.createFile(selFolder.getAbsolutePath() + "/Stream_Flow_Folder." + "stream_folder", sXml, sEncode);
	}

	public static void exportStreamFlowFolder(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception
	{
		List<ManagedData> lstChild = intf.getChildStreamFlowOrFolder(pMo);
		if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstChild)
		{
			if (child instanceof StreamFlowFolder)
			{
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((StreamFlowFolder) child).getName());
				eleParent.add(ele);
				exportStreamFlowFolder(intf, ele, child);
			} else if (child instanceof DCoreRoot)
			{
				Element ele = doc.createElement("flow");
				ele.addAttribute("name", ((DCoreRoot) child).getName());
				eleParent.add(ele);
			}
		}
	}

	public static void exportEFlowFolder(File selFolder, dfcIntf intf) throws RemoteException, Exception
	{
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportEFlowFolder(intf, rootEle, intf.getEFlowRoot());
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(selFolder.getAbsolutePath() + "/EFlow_Folder." + "eflow_folder", sXml, sEncode);
	}

	public static void exportEFlowFolder(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception
	{
		List<ManagedData> lstChild = intf.getChildEFlowOrFolder(pMo);
		if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstChild)
		{
			if (child instanceof EFlowFolder)
			{
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((EFlowFolder) child).getName());
				eleParent.add(ele);
				exportEFlowFolder(intf, ele, child);
			} else if (child instanceof DCoreRoot)
			{
				Element ele = doc.createElement("flow");
				ele.addAttribute("name", ((DCoreRoot) child).getName());
				eleParent.add(ele);
			}
		}
	}

	public static void exportSchFlowFolder(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception
	{
		List<ManagedData> lstChild = intf.getChildFlowOrFolder(pMo);
		if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstChild)
		{
			if (child instanceof FlowFolder)
			{
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((FlowFolder) child).getName());
				eleParent.add(ele);
				exportSchFlowFolder(intf, ele, child);
			} else if (child instanceof DCoreRoot)
			{
				Element ele = doc.createElement("flow");
				ele.addAttribute("name", ((DCoreRoot) child).getName());
				eleParent.add(ele);
			}
		}
	}

	public static void importScheduledFlowFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception
	{
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles)
		{
			importOneScheduledFlowFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	public static void importOneScheduledFlowFolder(dfcIntf dfcintf, Element element, FlowFolder parentFolder, boolean ignoreVersion) throws Exception
	{
		// At the top level the folder is saved under the scheduled flow root. The flow move,
		// however, gets parentFolder itself, which is null there.
		String sParentFolder = parentFolder == null ? dfcintf.getScheduledFlowRoot().getRDN() : parentFolder.getRDN();
		if (ToolUtilities.isStringEqual(element.getName(), "folder"))
		{
			String folderName = element.attributeValue("name");
			FlowFolder newFolder = dfcintf.saveFlowFolder(folderName, sParentFolder, ignoreVersion);
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
			for (Element eleChild : lstChild)
			{
				importOneScheduledFlowFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "flow"))
		{
			String sFlowName = element.attributeValue("name");
			DCoreRoot flow = dfcintf.getScheduledFlow(sFlowName);
			if (flow != null)
			{
				// parentFolder is passed as an object here, while the stream variant passes an RDN
				// string.
				dfcintf.moveFlow2Folder(flow.getRDN(), parentFolder, ignoreVersion);
			}
		}
	}

	public static void importStreamFlowFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception
	{
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles)
		{
			importOneStreamFlowFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	public static void importOneStreamFlowFolder(dfcIntf dfcintf, Element element, StreamFlowFolder parentFolder, boolean ignoreVersion) throws Exception
	{
		String sParentFolder = parentFolder == null ? dfcintf.getStreamFlowRootRoot().getRDN() : parentFolder.getRDN();
		if (ToolUtilities.isStringEqual(element.getName(), "folder"))
		{
			String folderName = element.attributeValue("name");
			StreamFlowFolder newFolder = dfcintf.saveStreamFlowFolder(folderName, sParentFolder, ignoreVersion);
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
			for (Element eleChild : lstChild)
			{
				importOneStreamFlowFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "flow"))
		{
			String sFlowName = element.attributeValue("name");
			DCoreRoot flow = dfcintf.getStreamFlowByName(sFlowName);
			if (flow != null)
			{
				// At the top level the flow is moved with a null folder RDN, not the stream flow
				// root RDN used when saving folders.
				dfcintf.moveFlow2Folder(flow.getRDN(), parentFolder == null ? null : parentFolder.getRDN(), ignoreVersion);
			}
		}
	}

	public static void importEFlowFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception
	{
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles)
		{
			importOneEFlowFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	public static void importOneEFlowFolder(dfcIntf dfcintf, Element element, EFlowFolder parentFolder, boolean ignoreVersion) throws Exception
	{
		String sParentFolder = parentFolder == null ? dfcintf.getEFlowRoot().getRDN() : parentFolder.getRDN();
		if (ToolUtilities.isStringEqual(element.getName(), "folder"))
		{
			String folderName = element.attributeValue("name");
			EFlowFolder newFolder = dfcintf.saveEFlowFolder(folderName, sParentFolder, ignoreVersion);
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
			for (Element eleChild : lstChild)
			{
				importOneEFlowFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "flow"))
		{
			String sFlowName = element.attributeValue("name");
			EFlowMo flow = dfcintf.getEFlowByName(sFlowName);
			// A top-level EFlow is never moved; only flows inside a folder element are moved.
			if (flow != null && parentFolder != null)
			{
				dfcintf.moveMo2Folder(flow.getRDN(), parentFolder.getRDN(), ignoreVersion);
			}
		}
	}
}
