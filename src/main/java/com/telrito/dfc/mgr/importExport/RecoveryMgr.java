/*
 * Backs up and restores the application's model data. On export, the data is written into a folder
 * tree that is then zipped; on import, a zip is unpacked and read back. The covered data includes
 * enums, classes, PIM and PSM models, environments, DFPs, flows and their folders, relations,
 * queues, temp flows, projects, settings and versions. Separate archives cover flow-node status
 * and history, and EFlow node history. Public entry points save or name a zip, start a do* driver
 * on another thread and return the progress map at once. Drivers run stages through
 * startWorkerAndWait, which starts one worker per key (each with its own subfolder and progress
 * object) and polls until all end. On import, a stage starts only if every worker of the previous
 * stage ended without an exception.
 */
package com.telrito.dfc.mgr.importExport;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.common.util.backup.SystemBackupMgr;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCoreHistoryMgr;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.EFlow.HistoryRow;
import com.telrito.dfc.mgr.FlowMgr;
import com.telrito.dfc.mgr.LoadingMgr;
import com.telrito.dfc.mgr.ScheduleTaskMgr;
import com.telrito.dfc.mgr.StreamFlowMgr;
import com.telrito.dfc.mgr.SystemHook.SysHookMgr;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.dfc.mgr.javaDev.JavaProjectMgr;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.dfc.mgr.tempFlow.SimpleTempFlow;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.sshAgent.SshMasterMgr;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.System.IconMo;
import modeldef.com.telrito.dfc.System.SystemHookMo;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCorePoolHistory;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.datacore.StreamFlow;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.GTableMo;
import modeldef.com.telrito.dfc.physical.SshAgentMO;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;
import modeldef.com.telrito.project.Project;
import modeldef.com.telrito.project.ProjectFolder;
import modeldef.com.telrito.project.ProjectRoot;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Singleton with no per-run fields. Everything a run needs (temp paths, progress map, subfolders)
 * is passed between methods as arguments, and temp names carry a UUID or random part, so each run
 * works in its own folder.
 */
public class RecoveryMgr {

	/**
	 * Encoding used for every XML dump and text file written by this class, and passed to the
	 * dom4j OutputFormat in the status and history exporters.
	 */
	public static String DFT_ENCODING = "UTF-8";

	private static RecoveryMgr _instance = null;

	/**
	 * File names inside the SETTING folder. doExportOtherSetting writes these names and
	 * doImportOtherSetting dispatches on an exact match of them, so both sides must use the same
	 * constants. _allPlugin names a directory of per-plugin subfolders, not a file.
	 */
	static final String _syshookFile = "systemHook.xml", _usrIconFile = "userIcon.xml", _allPriorityFile = "allPriority.json", _flowResourceFile =
									"flowResource.json", _agentFile = "agent.xml", _schTaskFile = "scheduleTask.xml", _udfLibFile = "udfLibrary.xml", 
									_allPlugin = "allPlugin", _eflowFile = "eflow.xml", _resFile = "resource.xml", _gtableFile = "gtable.xml";

	public static final String LOG = "RecoveryMgr";

	/**
	 * Lazy creation inside a class-level lock, so two threads calling for the first time at once
	 * still get the same instance.
	 */
	public static synchronized RecoveryMgr getInstance() {
		if (_instance == null)
			_instance = new RecoveryMgr();
		return _instance;
	}

	private RecoveryMgr() {

	}

	/**
	 * Saves the uploaded bytes as a uniquely named zip under temp/ and starts doImportZipFile
	 * asynchronously. It returns the progress map, keyed by stage name, before any import work is
	 * done. The caller polls the map; the zip and its unpacked folder are removed by
	 * doImportZipFile in its finally block.
	 */
	public Map<String, SrvProgressIntf> importZipFile(byte[] fileContent) throws Exception {
		Map<String, SrvProgressIntf> mapRet = RecoveryConst.initBaseProgress();
		
		// Relative path, so the zip lands in temp/ under the process working directory. allockUUID
		// keeps concurrent imports from sharing a file or unpack folder.
		String tmpFile = "temp/ImportTempFile_" + ToolUtilities.allockUUID() + ".zip";
		File zipFile = saveTempFile(tmpFile, fileContent);
		//make sure call sync function to async
		ToolUtilities.asynCallFunction(this, "doImportZipFile", new Object[] {zipFile, mapRet});
		return mapRet;
	}

	/**
	 * createFile is called with empty content first, so the file exists before the stream opens.
	 * The bytes are then written in one call. The stream is closed in the finally block even if
	 * the write throws, and the exception still propagates to the caller.
	 */
	public static File saveTempFile(String filePath, byte[] fileContent ) throws Exception {
		ToolUtilities.createFile(filePath, "");
		File tmpFile = new File(filePath);
		FileOutputStream fileOutput = new FileOutputStream(tmpFile);
		try {
		  fileOutput.write(fileContent);
		} finally {
		  fileOutput.close();
		}
		return tmpFile;
	}
	
	/**
	 * Status import runs two stages in order: CORE_STATUS, then CORE_HISTORY, and history runs
	 * only if every status worker succeeded. The zip is unpacked beside itself into a folder named
	 * after it, e.g. temp/ImportTempFile_x.zip unpacks into temp/ImportTempFile_x/, and both are
	 * deleted whatever happens.
	 */
	public void doImportStatusZip(File zipFile, Map<String, SrvProgressIntf> mapProg) {
		String path = ToolUtilities.getDirectory(zipFile.getAbsolutePath()) + "/" + 
				ToolUtilities.getFileNameWithoutExt(zipFile.getName()) + "/";
		File totalFolder = new File(path);
		try {
			long lTime = System.currentTimeMillis();
			System.out.println(ToolUtilities.time2String(lTime) + " - Begin import zip size : " + ToolUtilities.fileSize2String(zipFile.length()) );
			
			ZipUtils.unzip(zipFile.getAbsolutePath(), path);
			// A false result means a worker's result was an exception; updateStatus has already
			// copied it onto that key's progress object. Returning here still runs the finally
			// block.
			if(!startWorkerAndWait(mapProg, totalFolder, true, "CORE_STATUS"))
				return;

			if(!startWorkerAndWait(mapProg, totalFolder, true, "CORE_HISTORY"))
				return;

			System.out.println(ToolUtilities.time2String(System.currentTimeMillis()) +
					" - Finish import zip : " + zipFile.getName());
		} catch (Throwable err) {
			// Only exceptions thrown outside the workers arrive here, such as an unzip failure.
			// Each is copied onto every progress object, so any key the caller polls reports it.
			for (SrvProgressIntf prog : mapProg.values()) {
				((SrvProgressImpl)prog).setException(err);
			}
		} finally {
			// Clearing isAlive on every progress object is what tells a polling caller the whole
			// run has ended. That includes keys whose stage never started because an earlier stage
			// failed.
			ToolUtilities.deleteFileFolder(zipFile);
			ToolUtilities.deleteFileFolder(totalFolder);
			for (SrvProgressIntf prog : mapProg.values()) {
				((SrvProgressImpl)prog).setIsAlive(false);
			}
			System.gc();
		}	
	}

	/**
	 * Stages run in the order written, and keys named in the same call run in parallel. The order
	 * is: ENUM; then entity classes, component stream classes and FBOM; then PIM, SYSTEM,
	 * JAVA_PROJECT and AGENT_CENTER; then FLOW_ROOT; then DFP; then PSM and ENV; then DFP_REL;
	 * then RELATION and TEMP_FLOW; finally QUEUE, VERSION and SETTING. A failed stage ends the
	 * run. Data loaded by stages that already ran is not undone here.
	 */
	public void doImportZipFile(File zipFile, Map<String, SrvProgressIntf> mapProg) throws Exception {
		String path = ToolUtilities.getDirectory(zipFile.getAbsolutePath()) + "/" + 
				ToolUtilities.getFileNameWithoutExt(zipFile.getName()) + "/";
		File totalFolder = new File(path);
		try {
			long lTime = System.currentTimeMillis();
			System.out.println(ToolUtilities.time2String(lTime) + " - Begin import zip size : " + ToolUtilities.fileSize2String(zipFile.length()) );
			
			ZipUtils.unzip(zipFile.getAbsolutePath(), path);
			// ENUM runs alone as the first stage, so no other key is imported until every enum
			// file has been read.
			if(!startWorkerAndWait(mapProg, totalFolder, true, "ENUM"))
				return;


			if(!startWorkerAndWait(mapProg, totalFolder, true, "ENTITY_CLASS",
					"CMP_STREAM_CLASS", "FBOM"))
				return;

			if(!startWorkerAndWait(mapProg, totalFolder, true, "PIM", "SYSTEM",
					"JAVA_PROJECT", "AGENT_CENTER"))
				return;
			
			if(!startWorkerAndWait(mapProg, totalFolder, true, "FLOW_ROOT"))
				return;
			if(!startWorkerAndWait(mapProg, totalFolder, true, "DFP"))
				return;
			
			lTime = System.currentTimeMillis();
			System.out.println(ToolUtilities.time2String(lTime) + " - Begin import PSM" );
			// PSM and ENV share a timed stage. lTime holds the start time here and is turned into
			// elapsed milliseconds after the stage, only for the log line.
			if(!startWorkerAndWait(mapProg, totalFolder, true, "PSM", "ENV"))
				return;
			System.gc();
			// Reuses lTime: start time minus now gives the stage's duration in milliseconds. For
			// example, starting at 1000 and ending at 4500 gives 3500.
			lTime = System.currentTimeMillis() - lTime;
			System.out.println(ToolUtilities.time2String(System.currentTimeMillis()) +
					" - Finish import PSM (Time=" + ToolUtilities.timeTick2String(lTime, false) + ")");
			
			// DFP_REL is a separate stage from DFP and runs only after PSM and ENV have finished.
			if(!startWorkerAndWait(mapProg, totalFolder, true, "DFP_REL"))
				return;

			lTime = System.currentTimeMillis();
			System.out.println(ToolUtilities.time2String(lTime) + " - Begin import relation" );
			if(!startWorkerAndWait(mapProg, totalFolder, true, "RELATION",
					"TEMP_FLOW"))
				return;
			System.gc();
			lTime = System.currentTimeMillis() - lTime;
			System.out.println(ToolUtilities.time2String(System.currentTimeMillis()) +
					" - Finish import relation (Time=" + ToolUtilities.time2String(lTime, false, true) + ")");


			// Last stage. On success the finish log line is printed; in every case the finally
			// block deletes the temp files and marks all progress objects finished.
			if(!startWorkerAndWait(mapProg, totalFolder, true, "QUEUE",
					"VERSION", "SETTING"))
				return;
			System.out.println(ToolUtilities.time2String(System.currentTimeMillis()) +
					" - Finish import zip : " + zipFile.getName());
		} catch (Throwable err) {
			// Catches Throwable so that even Errors are reported through the progress map rather
			// than lost on the asynchronous thread.
			for (SrvProgressIntf prog : mapProg.values()) {
				((SrvProgressImpl)prog).setException(err);
			}
		} finally {
			ToolUtilities.deleteFileFolder(zipFile);
			ToolUtilities.deleteFileFolder(totalFolder);
			for (SrvProgressIntf prog : mapProg.values()) {
				((SrvProgressImpl)prog).setIsAlive(false);
			}
			System.gc();
		}		
	}

	/**
	 * Each key resolves, through RecoveryConst, to a subfolder of totalFolder and to the name of
	 * an import or export method here. The folder is created so the worker always gets an existing
	 * directory. Each worker is started by method name with arguments (File, SrvProgressImpl), so
	 * every method a key maps to must accept that pair. A key repeated within one call replaces
	 * the earlier worker in the TreeMap, so only the last one is polled. A key missing from
	 * mapProg passes a null progress object.
	 */
	public boolean startWorkerAndWait(Map<String, SrvProgressIntf> mapProg,
			File totalFolder, boolean isImport, String ... keys) throws IOException {
		boolean isAllOK = true;
		Map<String, ToolUtilities.AnsyncCallThread> mapWorker = new TreeMap<String, ToolUtilities.AnsyncCallThread>();
		for (String key : keys) {
			File file = RecoveryConst.getFolderByKey(totalFolder, key);
			ToolUtilities.createFolder(file.getAbsolutePath());
			SrvProgressImpl prog = (SrvProgressImpl) mapProg.get(key);
			String sFunc = isImport ? RecoveryConst.getImportFunction(key) : RecoveryConst.getExportFunction(key);
			ToolUtilities.AnsyncCallThread worker = ToolUtilities.asynCallFunction_WithPriority(1, this, sFunc, new Object[] {file, prog});
			mapWorker.put(key, worker);
		}
		// Polls every 100 ms until no worker is alive. isAllOK only moves from true to false, so
		// one worker failing in any poll round makes the whole stage report failure, even though
		// the loop still waits for the others to end.
		while(true) {
			boolean allDead = true;
			for(Map.Entry<String, ToolUtilities.AnsyncCallThread> entry : mapWorker.entrySet()) {
				String key = entry.getKey();
				ToolUtilities.AnsyncCallThread worker = entry.getValue();
				if(updateStatus(key, worker, mapProg))
					allDead = false;
				if(worker.isResultException()) {
					isAllOK = false;
				}
			}
			if(allDead)
				break;
			ToolUtilities.sleep(100);
		}
		return isAllOK;
	}

	/**
	 * Called on every poll round. For a dead worker it sets isAlive to false and copies the
	 * outcome onto that key's progress: the Throwable if the worker's result is one, otherwise OK.
	 * Doing this again on later rounds leaves the same state. Keys with no progress object are
	 * skipped. The return value is true while the worker is still running.
	 */
	protected boolean updateStatus(String key, ToolUtilities.AnsyncCallThread worker,
			Map<String, SrvProgressIntf> mapProg) {
		if(!worker.isAlive()) {
			SrvProgressImpl progCtrl = (SrvProgressImpl) mapProg.get(key);
			if(progCtrl != null) {
				progCtrl.setIsAlive(false);
				if(worker.getResult() != null &&
						worker.getResult() instanceof Throwable) {
					progCtrl.setException((Throwable) worker.getResult());
				} else {
					progCtrl.setResult_OK();
				}
			}
		}
		return worker.isAlive();
	}

	/**
	 * When the sequence file exists beside the PIM folder (in the unpacked root), its non-blank
	 * trimmed lines set the import order. Each line maps through getPIMFileName, e.g. line " A "
	 * becomes new File(pimFolder, getPIMFileName("A")). Listed files are returned whether or not
	 * they exist. Without the sequence file, the folder listing is used in the order the file
	 * system returns; a null listing gives an empty list.
	 */
	public List<File> getPimFileList(File pimFolder) throws IOException {
		List<File> lstFiles = null;
		File seqFile = RecoveryConst.getPIMSequenceFile(pimFolder.getParentFile());
		if (seqFile.exists() && seqFile.canRead()) {
			List<String> lstLines = ToolUtilities.readFileLines(seqFile.getAbsolutePath(), "UTF-8");
			lstFiles = new ArrayList<File>();
			for (String line : lstLines) {
				if (!ToolUtilities.isStringEmpty(line.trim()))
					lstFiles.add(new File(pimFolder, RecoveryConst.getPIMFileName(line.trim())));
			}
			return lstFiles;
		} else {
			File[] selFiles = pimFolder.listFiles();
			if (selFiles != null)
				lstFiles = Arrays.asList(selFiles);
			else
				lstFiles = new ArrayList<File>();
		}
		return lstFiles;
	}

	/**
	 * Restores each PIM model file in getPimFileList order through mdaMgr. Progress is i*100/iCnt,
	 * so 4 files report 0, 25, 50 and 75. It then imports the catalog tree from each child of a
	 * subfolder named exactly CATALOG. An empty list stops the progress and returns before the
	 * catalog step.
	 */
	public void doImportPIM(File folder, SrvProgressImpl prog) throws Exception {
		try {
			List<File> selFiles = getPimFileList(folder);

			if(ToolUtilities.isObjectEmpty(selFiles)) {
				ProgressCtrlUtil.sendStopProcess(prog);
				return;
			}
			int iCnt = selFiles.size();
			for (int i = 0; i < iCnt; i++) {
				ProgressCtrlUtil.assertCancel(prog);
				File localFile = selFiles.get(i);
				// Skips sequence entries whose file is missing, is a directory or is empty, so a
				// name listed in the sequence but absent from the zip is ignored.
				if (localFile.isFile() && localFile.exists() && localFile.length() > 0) {
					FileInputStream fileIn = new FileInputStream(localFile);
					try {
						ProgressCtrlUtil.sendProcess(prog, i * 100 / iCnt, 
								SrvRes.getString("Import") + " : " + localFile.getName(), true);
						// The buffer is sized from the file length cast to int and filled with a
						// single read call.
						byte[] fileContent = new byte[(int) localFile.length()];
						fileIn.read(fileContent);
						mdaMgr.getInstance().restoreModeFromString(fileContent, false, false, true);
					} finally {
						fileIn.close();
					}
				}
			}
			File[] allFiles = folder.listFiles();
			if (allFiles != null) {
				for (File localFile : allFiles) {
					ProgressCtrlUtil.assertCancel(prog);
					// Only a directory with the exact name CATALOG is treated as the PIM catalog;
					// each of its children is passed to DataUtil.importPIMFolders on its own.
					if (localFile.isDirectory() && localFile.getName().equals("CATALOG")) {
						File[] subFiles = localFile.listFiles();
						if (!ToolUtilities.isObjectEmpty(subFiles)) {
							for (File subFile : subFiles) {
								DataUtil.importPIMFolders(dfcImpl.getInstance(), subFile, true);
							}
						}
					}
				}
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Maximum is files.length + 1 and step i+1 is sent for each file. With 3 files the bar reaches
	 * 1, 2 and 3 out of 4. Each file holds serialised MDEnum data, which is restored by class name
	 * and then saved enum by enum. Directories in the folder are skipped but still take an index.
	 */
	public void doImportEnum(File folder, SrvProgressImpl prog) throws Exception {
		ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Importing Enum"), true);
		try {
			File[] files = folder.listFiles();
			if(ToolUtilities.isObjectEmpty(files)) {
				return;
			}
			ProgressCtrlUtil.setMaximum(prog, files.length + 1);
			for (int i = 0; i < files.length; i++) {
				ProgressCtrlUtil.assertCancel(prog);
				File file = files[i];
				if (file.isFile()) {
					ProgressCtrlUtil.sendProcess(prog, i+1,
							SrvRes.getString("Importing Enum") + " : " + file.getName(), true);
					FileInputStream flIn = new FileInputStream(file);
					try {
						byte[] b = new byte[(int) file.length()];
						flIn.read(b);

						// restoreDatasFromString is given the MDEnum class name so the bytes are
						// parsed as that class. The resulting list is cast element by element to
						// MDEnum when saved.
						List<ManagedData> lstEnum = dfcImpl.getInstance().restoreDatasFromString(new MDEnum().getClassName() ,b, false);
						for(ManagedData mo : lstEnum) {
							dfcImpl.getInstance().saveEnum((MDEnum) mo, true);
						}
					} finally {
						flIn.close();
					}
				}
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Same read loop as doImportEnum, but each file is handed whole to restoreModeFromString as a
	 * model rather than parsed into enum objects.
	 */
	public void doImportEntityClass(File folder, SrvProgressImpl prog) throws Exception {
		ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Importing Entity Class"), true);
		try {
			File[] files = folder.listFiles();
			if(ToolUtilities.isObjectEmpty(files)) {
				return;
			}
			ProgressCtrlUtil.setMaximum(prog, files.length + 1);
			for (int i = 0; i < files.length; i++) {
				ProgressCtrlUtil.assertCancel(prog);
				File file = files[i];
				if (file.isFile()) {
					ProgressCtrlUtil.sendProcess(prog, i+1,
							SrvRes.getString("Importing Entity Class") + " : " + file.getName(), true);
					FileInputStream flIn = new FileInputStream(file);
					try {
						byte[] b = new byte[(int) file.length()];
						flIn.read(b);

						dfcImpl.getInstance().restoreModeFromString(b, false, false, true);
					} finally {
						flIn.close();
					}
				}
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Same steps as doImportEntityClass, reported under this key's own progress object and
	 * message.
	 */
	public void doImportCmpStreamClass(File folder, SrvProgressImpl prog) throws Exception {
		ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Importing Component Stream Class"), true);
		try {
			File[] files = folder.listFiles();
			if(ToolUtilities.isObjectEmpty(files)) {
				return;
			}
			ProgressCtrlUtil.setMaximum(prog, files.length + 1);
			for (int i = 0; i < files.length; i++) {
				ProgressCtrlUtil.assertCancel(prog);
				File file = files[i];
				if (file.isFile()) {
					ProgressCtrlUtil.sendProcess(prog, i+1,
							SrvRes.getString("Importing Component Stream Class") + " : " + file.getName(), true);
					FileInputStream flIn = new FileInputStream(file);
					try {
						byte[] b = new byte[(int) file.length()];
						flIn.read(b);

						dfcImpl.getInstance().restoreModeFromString(b, false, false, true);
					} finally {
						flIn.close();
					}
				}
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Each entry gets a ChildProgress slice of the bar from i*100/iCnt to (i+1)*100/iCnt. With 3
	 * entries the slices are 0–33, 33–66 and 66–100. DataUtil.doImportEnv does the work for each
	 * entry, file or directory alike.
	 */
	public void doImportEnv(File folder, SrvProgressImpl prog) throws Exception {
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			int i = 0, iCnt = files.length;
			for (File file : files) {
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, i, SrvRes.getString("Import env") + " : " + file.getName(), true);
				DataUtil.doImportEnv(new ChildProgress(i*100/iCnt, (i+1)*100/iCnt, prog), file, true, dfcImpl.getInstance());
				i++;
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Dispatches on the exact entry name; unknown names are ignored. Only schedule-task failures
	 * are collected and thrown together after the loop. A failure in any other branch propagates
	 * at once, and later entries are not imported. i is incremented before reporting, so 5 entries
	 * report 20, 40, 60, 80 and 100.
	 */
	public void doImportOtherSetting(File folder, SrvProgressImpl prog) throws Exception {
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			MultipleException mExp = new MultipleException("Failed to import agent setting");
			int i = 0, iCnt = files.length;
			for (File file : files) {
				ProgressCtrlUtil.assertCancel(prog);
				i++;
				ProgressCtrlUtil.sendProcess(prog, i*100/iCnt, SrvRes.getString("Import other setting") + " : " + file.getName(), true);
				if(file.getName().equals(_usrIconFile)) {
					DataUtil.importUserIcon(prog, file, dfcImpl.getInstance());
				} else if(file.getName().equals(_syshookFile)) {
					// System hooks are restored from the file path as SystemHookMo data and handed
					// to SysHookMgr as one list.
					List xmlMos = BackupUtil.restoreDatasFromString(MDUtil.getClassNameForMo(SystemHookMo.class),
							file.getAbsolutePath() ,true);
					SysHookMgr.getInstance().importSystemHook(xmlMos);
				} else if(file.getName().equals(_allPriorityFile)) {
					DataUtil.importFlowPriority(prog, file, null, dfcImpl.getInstance());
				} else if(file.getName().equals(_udfLibFile)) {
					DataUtil.importUdfLib(dfcImpl.getInstance(), file, false);
				} else if(file.getName().equals(_resFile)) {
					DataUtil.importResourceMos(file, dfcImpl.getInstance());
				} else if(file.getName().equals(_flowResourceFile)) {
					DataUtil.importEFlowResource(prog, file, dfcImpl.getInstance());
				} else if(file.getName().equals(_gtableFile)) {
					// GTable rows are restored into a dedicated connection and committed there. If
					// the restore throws, commit is skipped and the connection is still closed.
					MDMgrConn moMgr = new MDMgrConn();
					try {
						BackupUtil.restoreDatasFromFile(moMgr, MDUtil.getClassNameForMo(GTableMo.class), file.getAbsolutePath(), false);
						moMgr.commit();
					} finally {
						moMgr.close();
					}
				} else if (file.getName().equals(_allPlugin)) {
					if (file.isDirectory()) {
						File[] childFolders = file.listFiles();
						if (childFolders != null) {
							for (File childFolder : childFolders) {
								File pgFile = null;
								File[] childFiles = childFolder.listFiles();
								for (File subFile : childFiles)
									if (subFile.getName().equals("PluginManagedData.telrito")) {
										pgFile = subFile;
										break;
									}
								if (pgFile != null) {
									DataUtil.importPlugin(pgFile, dfcImpl.getInstance());
								}
							}
						}
					}
				} else if (file.getName().equals(_schTaskFile) && file.isFile()) {
					try {
						DataUtil.importScheduleTask(prog, ToolUtilities.readFile(file.getAbsolutePath()), true, dfcImpl.getInstance());
					} catch(Throwable err) {
						mExp.addException(err);
					}
				}
			}
			if(mExp.hasChildException()) {
				throw mExp;
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Only agent.xml in this folder is read; when it is absent the stage ends at once, with the
	 * progress stopped by the finally block.
	 */
	public void doImportAgent(File folder, SrvProgressImpl prog) throws Exception {
		try {
			File file = new File(folder, _agentFile);
			if (!file.exists())
				return;
			ProgressCtrlUtil.assertCancel(prog);
			DataUtil.importAgent(prog, file, dfcImpl.getInstance());
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}
	
	/**
	 * Two passes over the same listing. The first treats every entry not ending in folder,
	 * fix_folder, stream_folder or eflow_folder as flow data. It routes each restored flow to
	 * EFlowMgr or FlowMgr by its runtime type and reports in the 0–70 child slice. The second pass
	 * imports each kind of folder tree at 71. Temp flows from the sibling temp-flow folder come
	 * last, through importTmpFlowRoot.
	 */
	public void doImportFlowRoot(File folder, SrvProgressImpl prog) throws Exception {
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			ChildProgress childProg = new ChildProgress(0, 70, prog);
			for(int i = 0; i < files.length ; i ++) {
				File file = files[i];
				ProgressCtrlUtil.assertCancel(prog);
				String sFileExt = ToolUtilities.getExtOfFile(file.getAbsolutePath());
				if (!ToolUtilities.isStringEqual(sFileExt, "folder") && !ToolUtilities.isStringEqual(sFileExt, "fix_folder")
						&& !ToolUtilities.isStringEqual(sFileExt, "stream_folder")
						&& !ToolUtilities.isStringEqual(sFileExt, "eflow_folder")) {
					List<ManagedData> lstFlows = null;
					// The file name decides the class used for parsing: eflow.xml is read as
					// EFlowMo and every other flow file as DCoreRoot, which matches the two files
					// doExportFlowRoot writes.
					if(ToolUtilities.isStringEqual(_eflowFile, file.getName())) {
						// import to eflow mgr
						lstFlows = BackupUtil.restoreDatasFromString(MDUtil.getClassNameForMo(EFlowMo.class), file.getAbsolutePath(), false);
					} else {
						lstFlows = BackupUtil.restoreDatasFromString(MDUtil.getClassNameForMo(DCoreRoot.class),
								file.getAbsolutePath(), false);
					}
					if(ToolUtilities.isObjectEmpty(lstFlows))
						continue;
					for (ManagedData mo : lstFlows) {
						// Both parsed classes are handled through DCoreRoot. The instanceof test
						// below sends EFlowMo instances to EFlowMgr with its extra flag and all
						// other flows to FlowMgr.
						DCoreRoot flow = (DCoreRoot) mo;
						ProgressCtrlUtil.sendProcess(childProg, i*100/files.length, "Import Flow : " + flow.getName(), true);
						if(flow instanceof EFlowMo) {
							EFlowMgr.getInstance().importFlow((EFlowMo) flow, true);
						} else {
							FlowMgr.getInstance().importFlow(flow);
						}
					}
				}
			}
			// All flows are imported before any folder tree is processed.
			ProgressCtrlUtil.sendProcess(prog, 71, "Import Flow Folder", true);
			for(int i = 0; i < files.length ; i ++) {
				File file = files[i];
				ProgressCtrlUtil.assertCancel(prog);
				String sFileExt = ToolUtilities.getExtOfFile(file.getAbsolutePath());
				if (ToolUtilities.isStringEqual(sFileExt, "folder")) {
					DataUtil.importScheduledFlowFolders(dfcImpl.getInstance(), file, true);
				} else if (ToolUtilities.isStringEqual(sFileExt, "fix_folder")) {
					DataUtil.importFixFlowFolders(dfcImpl.getInstance(), file, true);
				} else if (ToolUtilities.isStringEqual(sFileExt, "stream_folder")) {
					DataUtil.importStreamFlowFolders(dfcImpl.getInstance(), file, true);
				} else if (ToolUtilities.isStringEqual(sFileExt, "eflow_folder")) {
					DataUtil.importEFlowFolders(dfcImpl.getInstance(), file, true);
				}
			}
			// The temp-flow folder is located from the unpacked root (folder's parent) rather than
			// from this stage's folder. importTmpFlowRoot, not doImportTmpFlow, is used for it.
			importTmpFlowRoot(RecoveryConst.getTmpFlowFolder(folder.getParentFile()), new ChildProgress(50, 100, prog));

		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}
	
	/**
	 * SystemBackupMgr is only called when its zip, named by getZipName, exists in this folder, and
	 * it receives the folder path rather than the zip path.
	 */
	public void doImportSystem(File folder, SrvProgressImpl prog) throws Exception {
		try{
			File zipFile = new File(folder, SystemBackupMgr.getZipName());
			if (zipFile.exists()) {
				SystemBackupMgr.doImport(prog, folder.getAbsolutePath());
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Uses the same sequence file as the PIM list but maps each line through
	 * DataUtil.getPSMFileName. Without it, it collects the .xls paths from
	 * ToolUtilities.getAllFiles. It keeps existing regular files and drops those whose parent
	 * folder name ends in _attach. It always returns a list, possibly empty, never null.
	 */
	public List<File> getPsmFileList(File psmFolder) throws IOException {
		List<File> lstFiles = new ArrayList<File>();
		File seqFile = RecoveryConst.getPIMSequenceFile(psmFolder.getParentFile());
		if (seqFile.exists() && seqFile.canRead()) {
			List<String> lstLines = ToolUtilities.readFileLines(seqFile.getAbsolutePath(), "UTF-8");
			for (String line : lstLines) {
				if (!ToolUtilities.isStringEmpty(line.trim()))
					lstFiles.add(new File(psmFolder, DataUtil.getPSMFileName(line.trim())));
			}
			return lstFiles;
		} else {
			List<String> fileNames = ToolUtilities.getAllFiles(psmFolder.getAbsolutePath(), "xls", false);
			if (ToolUtilities.isObjectEmpty(fileNames))
				return lstFiles;
			File file;
			for (String fileName : fileNames) {
				file = new File(fileName);
				if (file.exists() && file.isFile()
						// exclude file in attachment subfolder
						&& !file.getParentFile().getName().endsWith("_attach")) {
					lstFiles.add(file);
				}
			}
		}
		return lstFiles;
	}

	/**
	 * All PSM spreadsheets go to DataUtil in one call, then the component catalog folder is
	 * imported if readable. The elapsed milliseconds are printed after the finally block, so they
	 * are not printed when the import throws.
	 */
	public void doImportPSM(File folder, SrvProgressImpl prog) throws Exception {
		long ltime = System.currentTimeMillis();
		ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Prepare for import PSM"), true);
		try {
			List<File> lstFiles = getPsmFileList(folder);
			if (!ToolUtilities.isObjectEmpty(lstFiles))
				DataUtil.importPSMFrmExcel(prog, lstFiles, true, dfcImpl.getInstance());
			File cmpFolder = new File(folder, "ComponentCatalog.cmpFolder");
			if (cmpFolder.exists() && cmpFolder.canRead())
				DataUtil.importCmpFolders(dfcImpl.getInstance(), cmpFolder, true);
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
		System.out.println("==========================================FINISH IMPORT PSM : " + (System.currentTimeMillis() - ltime) + "ms");
	}

	/**
	 * Each top-level entry is imported with ProjectFolder and Project as its folder and item
	 * classes under the project root's RDN. The entry name goes through hexCode2String only for
	 * the progress message. Maximum is n+1 and step i starts at 0.
	 */
	public void doImportProject(File folder, SrvProgressImpl prog) throws Exception {
		ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Prepare for import project"), true);
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			ProgressCtrlUtil.setMaximum(prog, files.length + 1);
			for (int i = 0; i < files.length; i++) {
				ProgressCtrlUtil.assertCancel(prog);
				File file = files[i];
				ProgressCtrlUtil.sendProcess(prog, i,
						SrvRes.getString("Import project") + " : " + ToolUtilities.hexCode2String(file.getName()), true);
				String projectRootRdn = dfcImpl.getInstance().getProjectRoot().getRDN();
				DataUtil.doImportNamedMoWithFolder(file, projectRootRdn, ProjectFolder.class, Project.class, true, dfcImpl.getInstance());
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Imports relation spreadsheets one file and one periodic at a time on this thread, collecting
	 * failures and throwing them together at the end. iCnt is the periodic count times the file
	 * count. With 2 files and 4 periodics, iCnt is 8 and each slice is 12 points wide (100/8 with
	 * integer division). A non-xls file continues before iPos++, so it takes no slice and later
	 * files move down.
	 */
	public void doImportRelationOrg(File folder, SrvProgressImpl prog) throws Exception {
		ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Prepare for import relation"), true);
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files)) {
				return;
			}
			List<File> lstFiles = new ArrayList<File>();
			for (File file : files) {
				if (file.isFile()) {
					lstFiles.add(file);
				}
			}
			MultipleException exp = new MultipleException(SrvRes.getString("Batch Import Relation Error"));
			// The set is all visible periodics plus scheduled and stream. Adding a periodic that
			// is already present leaves the set unchanged.
			Set<DCorePeriodic> setP = DCorePeriodic.getAllVisiblePeriodicList();
			setP.add(DCorePeriodic.PERIODIC_SCHEDULED);
			setP.add(DCorePeriodic.PERIODIC_STREAM);
			int iPos = 0, iCnt = (setP.size() * lstFiles.size());
			for (File file : lstFiles) {
				List<File> tmpFileList = new ArrayList<File>();
				tmpFileList.add(file);
				ProgressCtrlUtil.sendProcess(prog, iPos * 100 / iCnt, SrvRes.getString("Analyse Relation File") + " : " + file.getName(),
						true);
				for (DCorePeriodic prd : setP) {
					ProgressCtrlUtil.assertCancel(prog);
					if (!ToolUtilities.isStringEqual("xls", ToolUtilities.getExtOfFile(file.getName()), true))
						continue;
					try {
						DataUtil.importDCoreRelation(new ChildProgress(iPos * 100 / iCnt, (iPos + 1) * 100 / iCnt, prog), prd, tmpFileList, false,
								true, dfcImpl.getInstance());
					} catch (Throwable err) {
						if (err instanceof MultipleException) {
							// A MultipleException is rebuilt with the file name appended to its
							// message and its children copied in, so the combined error shows
							// which file each group came from.
							MultipleException newErr = new MultipleException(err.getMessage() + " : " + file.getName());
							newErr.addAllException(((MultipleException) err).getExceptionList());
							exp.addException(newErr);
						} else
							exp.addException(err);
					}
					iPos++;
				}
			}
			if (exp.hasChildException()) {
				throw exp;
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Queues one pool task per regular file, then raises the pool maximum to 50 and polls every
	 * 500 ms. Completed work is total minus getTotalCount; for example, 10 queued and 4 remaining
	 * reports 60%. Cancel calls shutdown, and the loop keeps waiting until the count reaches 0.
	 * Task errors land in the shared exp, which is thrown after the wait.
	 */
	public void doImportRelation(File folder, SrvProgressImpl prog) throws Exception {
		ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Prepare for import relation"), true);
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			CmnThreadPool poolImpRelation = new CmnThreadPool("Import Relation", 0, 0, false);
			MultipleException exp = new MultipleException(SrvRes.getString("Batch Import Relation Error"));
			int total = 0;
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				ProgressCtrlUtil.assertCancel(prog);
				if(!file.isFile()) {
					continue;
				}
				// A zero-width child with sending turned off, so per-file progress from inside the
				// tasks is not shown; only the parent's finished/total line moves.
				ChildProgress subProg = new ChildProgress(0, 0, prog);
				subProg.setSendProcess(false);
				poolImpRelation.run(new ImportRelCmd(file, subProg, exp));
				total ++;
			}
			poolImpRelation.setMax(50);
			while(poolImpRelation.getTotalCount() > 0) {
				if(ProgressCtrlUtil.isCancel(prog)) {
					poolImpRelation.shutdown();
				}
				int finish = total - poolImpRelation.getTotalCount();
				ProgressCtrlUtil.sendProcess(prog, finish * 100 / total,SrvRes.getString("Import flow relation progress") 
						+ " : " + finish + " / " + total,true);
				ToolUtilities.sleep(500);
			}
			if (exp.hasChildException())
				throw exp;
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Pool task that imports one relation spreadsheet. Files without an xls extension return right
	 * after the first message. Each periodic is tried on its own, and an Exception from one is
	 * added to the shared MultipleException without stopping the rest.
	 */
	public class ImportRelCmd extends CmnRunnable{
		File file;
		MultipleException exp;
		ProgressControllerFEIntf prog;
		public ImportRelCmd(File file,ProgressControllerFEIntf prog, MultipleException exp) {
			this.file = file;
			this.exp = exp;
			this.prog = prog;
		}
		public void run() {
			ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Loading flow file") + " : " + file.getName(),true);
			if (!ToolUtilities.isStringEqual("xls", ToolUtilities.getExtOfFile(file.getName()), true))
				return;
			String filePrefix = DataUtil.getPrefixFromFileName(file.getName());
			Set<DCorePeriodic> setP = null;
			// A prefix starting with EFlow_ limits the periodic set to PERIODIC_SCHEDULED alone;
			// any other prefix, or none, uses all visible periodics plus scheduled and stream.
			if(filePrefix != null && filePrefix.startsWith("EFlow_")) {
				// 特殊处理eflow
				setP = new HashSet<DCorePeriodic>();
				setP.add(DCorePeriodic.PERIODIC_SCHEDULED);
			} else {
				setP = DCorePeriodic.getAllVisiblePeriodicList();
				setP.add(DCorePeriodic.PERIODIC_SCHEDULED);
				setP.add(DCorePeriodic.PERIODIC_STREAM);
			}
			List<File> tmpFileList = new ArrayList<File>();
			tmpFileList.add(file);
			for (DCorePeriodic prd : setP) {
				try {
					DataUtil.importDCoreRelation(prog, prd, tmpFileList, false, true, dfcImpl.getInstance());
				} catch (Exception err  ) {
					exp.addException(err);
				}
			}
		}
	}


	/**
	 * Used by doImportFlowRoot. Differs from doImportTmpFlow only in passing false as an extra
	 * argument to DataUtil.importTmpFlow. i is incremented before reporting, so 4 files report 25,
	 * 50, 75 and 100.
	 */
	public void importTmpFlowRoot(File folder, ProgressControllerFEIntf prog) throws Exception {
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			int i = 0, iCnt = files.length;
			for (File file : files) {
				ProgressCtrlUtil.assertCancel(prog);
				i++;
				ProgressCtrlUtil.sendProcess(prog, i*100/iCnt, SrvRes.getString("Import Temp Flow") + " : " + file.getName(), true);
				DataUtil.importTmpFlow(file, dfcImpl.getInstance(), false);
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Same loop as importTmpFlowRoot but calls the two-argument DataUtil.importTmpFlow.
	 */
	public void doImportTmpFlow(File folder, ProgressControllerFEIntf prog) throws Exception {
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			int i = 0, iCnt = files.length;
			for (File file : files) {
				ProgressCtrlUtil.assertCancel(prog);
				i++;
				ProgressCtrlUtil.sendProcess(prog, i*100/iCnt, SrvRes.getString("Import Temp Flow") + " : " + file.getName(), true);
				DataUtil.importTmpFlow(file, dfcImpl.getInstance());
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Only regular files are passed on, in one call, so subfolders in the queue folder are
	 * ignored.
	 */
	public void doImportQueue(File folder, SrvProgressImpl prog) throws Exception {
		ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Prepare for import queue"), true);
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			List<File> lstFiles = new ArrayList<File>();
			for (File file : files) {
				if (file.isFile())
					lstFiles.add(file);
			}
			DataUtil.importDCoreQueues(prog, lstFiles, true, dfcImpl.getInstance());
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Same shape as doImportQueue: regular files are collected and handed to
	 * DataUtil.importVersionFrmXML in one call.
	 */
	public void doImportVersion(File folder, SrvProgressImpl prog) throws Exception {
		ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Prepare for import Version"), true);
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			List<File> lstFiles = new ArrayList<File>();
			for (File file : files) {
				if (file.isFile())
					lstFiles.add(file);
			}
			DataUtil.importVersionFrmXML(prog, lstFiles, dfcImpl.getInstance());
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Runs the full export on the calling thread, writing the zip to fileName. The progress map is
	 * local, so failures recorded on it by workers are not returned to the caller. Only exceptions
	 * thrown by doExportAll itself reach the caller.
	 */
	public void exportAllAndWait(String fileName) throws Throwable {
		Map<String, SrvProgressIntf> mapRet = RecoveryConst.initExportProgress();
		doExportAll(fileName, mapRet);
	}

	/**
	 * Names the zip DFC_Dump_<date>_<time>_<random>.zip under the current directory's temp/, with
	 * ':' in the time replaced by '_'. It starts doExportAll asynchronously and returns the path
	 * with the progress map, so the caller can poll and then fetch the file.
	 */
	public Pair<String, Map<String, SrvProgressIntf>> exportAll() throws Exception {
		Map<String, SrvProgressIntf> mapRet = RecoveryConst.initExportProgress();
		String sTime= ToolUtilities.replaceAll(ToolUtilities.time2String(System
				.currentTimeMillis(), false, true), ":", "_");
		String zipFile = ToolUtilities.getCurrentDirectory()+"/temp/DFC_Dump_"
				+ ToolUtilities.time2DateString(System.currentTimeMillis(), "_")
				+"_"+sTime + "_" + ToolUtilities.allocRandomID()+ ".zip" ;
		ToolUtilities.asynCallFunction(this, "doExportAll", new Object[]{zipFile, mapRet});
		return new Pair<String, Map<String, SrvProgressIntf>>(zipFile, mapRet);
	}

	/**
	 * The working folder is the zip path without its extension. RecoveryConst.initFolder prepares
	 * it before every content key runs in one parallel stage. A second stage runs ZIP_EXPORT,
	 * whose doZipFile writes a zip beside the folder it is given, named after that folder. The
	 * working folder is deleted in the finally block; the zip itself is kept.
	 */
	public void doExportAll(String dstFile, Map<String, SrvProgressIntf> mapProg) throws Exception {
		String path = ToolUtilities.getDirectory(dstFile) + "/" +
				ToolUtilities.getFileNameWithoutExt(dstFile) + "/";
		File totalFolder = new File(path);
		try {
			RecoveryConst.initFolder(totalFolder);

			if(!startWorkerAndWait(mapProg, totalFolder, false, "ENUM",
					"PIM",
					"PSM", "RELATION", "ENV",
					"FBOM", "DFP", "ENTITY_CLASS",
					"CMP_STREAM_CLASS", "QUEUE", "FLOW_ROOT",
					"TEMP_FLOW", "SETTING", "SYSTEM",
                    "VERSION", "JAVA_PROJECT"))
				return;


			if(startWorkerAndWait(mapProg, totalFolder, false, "ZIP_EXPORT"))
				return;
		} finally {
			ToolUtilities.deleteFileFolder(totalFolder);
			for (SrvProgressIntf prog : mapProg.values()) {
				((SrvProgressImpl)prog).setIsAlive(false);
			}
			System.gc();
		}
	}

	/**
	 * Same naming scheme as exportAll with a Core_Status part. It passes isExportHistory through
	 * as the third argument so doExportStatusZip can add the history stage.
	 */
	public Pair<String, Map<String, SrvProgressIntf>> exportStatusZip(boolean isExportHistory) throws Exception {
		Map<String, SrvProgressIntf> mapRet = RecoveryConst.initExportStatusProg();
		String sTime= ToolUtilities.replaceAll(ToolUtilities.time2String(System
				.currentTimeMillis(), false, true), ":", "_");
		String zipFile = ToolUtilities.getCurrentDirectory()+"/temp/DFC_Dump_Core_Status_"
				+ ToolUtilities.time2DateString(System.currentTimeMillis(), "_")
				+"_"+sTime + "_" + ToolUtilities.allocRandomID()+ ".zip" ;
		ToolUtilities.asynCallFunction(this, "doExportStatusZip", new Object[]{zipFile, mapRet, isExportHistory});
		return new Pair<String, Map<String, SrvProgressIntf>>(zipFile, mapRet);

	}
	
	/**
	 * Status counterpart of importZipFile. The temp name comes from randomFileName instead of a
	 * UUID, and the map comes from initImportStatusProg.
	 */
	public Map<String, SrvProgressIntf> importStatusZip(byte[] fileContent) throws Exception {
		Map<String, SrvProgressIntf> mapRet = RecoveryConst.initImportStatusProg();
		
		String tmpFile = "temp/ImportTempFile_" + ToolUtilities.randomFileName() + ".zip";
		File zipFile = saveTempFile(tmpFile, fileContent);
		//make sure call sync function to async
		ToolUtilities.asynCallFunction(this, "doImportStatusZip", new Object[] {zipFile, mapRet});
		return mapRet;
	}
	
	/**
	 * Runs doExportStatusZip on the calling thread. The progress map is local and is not returned.
	 */
	public void exportStatusZipFileAndWait(String fileName, boolean isExportHistory) throws Throwable {
		Map<String, SrvProgressIntf> mapRet = RecoveryConst.initExportProgress();
		doExportStatusZip(fileName, mapRet, isExportHistory);
	}


	/**
	 * Status folder is prepared by initStautsFolder. CORE_STATUS runs alone, or in parallel with
	 * CORE_HISTORY when isExportHistory is true. Either way it is followed by the ZIP_EXPORT stage
	 * and then removal of the working folder.
	 */
	public void doExportStatusZip(String dstFile, Map<String, SrvProgressIntf> mapProg, boolean isExportHistory) throws Exception {
		String path = ToolUtilities.getDirectory(dstFile) + "/" + ToolUtilities.getFileNameWithoutExt(dstFile) + "/";
		File totalFolder = new File(path);
		try {
			RecoveryConst.initStautsFolder(totalFolder);

			if(isExportHistory) {
				if (!startWorkerAndWait(mapProg, totalFolder, false, "CORE_STATUS", "CORE_HISTORY"))
					return;
			} else if (!startWorkerAndWait(mapProg, totalFolder, false, "CORE_STATUS"))
				return;

			if (startWorkerAndWait(mapProg, totalFolder, false, "ZIP_EXPORT"))
				return;
		} finally {
			ToolUtilities.deleteFileFolder(totalFolder);
			for (SrvProgressIntf prog : mapProg.values()) {
				((SrvProgressImpl)prog).setIsAlive(false);
			}
			System.gc();
		}
	}

	/**
	 * The target is the folder's parent directory plus the folder's own name plus .zip, e.g.
	 * /t/ABC becomes /t/ABC.zip. Any existing target is deleted first so the zip is built fresh.
	 */
	public void doZipFile(File folder, SrvProgressImpl prog) throws IOException, InterruptedException {
		ProgressCtrlUtil.sendProcess(prog, 30, SrvRes.getString("Zipping file to export"), true);
		try {
			String totalFolder = ToolUtilities.getDirectory(folder.getAbsolutePath());
			String dstFile = totalFolder + "/" + ToolUtilities.getPureFileName(folder.getAbsolutePath()) + ".zip";
			ToolUtilities.deleteFileFolder(new File(dstFile));
			ProgressCtrlUtil.sendProcess(prog, 60, SrvRes.getString("Zipping file to export"), true);
			ZipUtils.zip(folder.getAbsolutePath(), dstFile, null);
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * One XML file per enum, named from getName, while the progress message shows getNameText.
	 * Each file holds a one-element list dumped through dfcImpl. Progress is i*100/size, reported
	 * before the write.
	 */
	public void doExportEnum(File folder, SrvProgressImpl prog) throws Exception {
		try {
			List<MDEnum> allEnum = dfcImpl.getInstance().getAllEnum();
			if(ToolUtilities.isObjectEmpty(allEnum)) {
				return;
			}
			String encoding = DFT_ENCODING;
			int i = 0;
			for(MDEnum mdEnum : allEnum) {
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, i*100/allEnum.size(), SrvRes.getString("Exporting Enum") + " : " + mdEnum.getNameText(), true);
				i++;
				List lstOne = new ArrayList();
				lstOne.add(mdEnum);
				String sxml = dfcImpl.getInstance().dumpDatasToString(lstOne, encoding, true);
				ToolUtilities.createFile(folder.getAbsolutePath() + "/" + mdEnum.getName() + ".xml", sxml, encoding);
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	///////////////////////////////////////////////////////////////////////////// export////////////////////////////////////////////////////////
	public void doExportPIM(File folder, SrvProgressImpl prog) throws Exception {
		// Dumps every model of the mda package under the PIM root to its own file named by
		// getPIMFileName. It then writes the catalog tree and the sequence file, placed in the
		// parent (root) folder. On import, getPimFileList reads that sequence file to restore the
		// same model order.
		String sEncoding = DFT_ENCODING;
		try {
			Map<String, Model> mapModels = dfcImpl.getInstance().getAllModelsOfPackage("com.telrito.dfc.mda",
					dfcImpl.getInstance().getPIMRoot().getModelRDN());
			if(ToolUtilities.isMapEmpty(mapModels)) {
				return;
			}
			int iPos = 0, iCnt = mapModels.size();
			for (Model selModel : mapModels.values()) {
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, iPos * 100 / iCnt, SrvRes.getString("Export PIM") + " : " + selModel.getName(), true);
				iPos++;
				String sFileName = RecoveryConst.getPIMFileName(selModel);
				mdaMgr.getInstance().dumpModeToFile(folder.getAbsolutePath() + "/" + sFileName, selModel,
						sEncoding, true, false);
			}
			DataUtil.exportPIMFolders(RecoveryConst.getPIMCatalogFolder(folder), dfcImpl.getInstance());
			DataUtil.exportPIMSequence(RecoveryConst.getPIMSequenceFile(folder.getParentFile()), dfcImpl.getInstance(), mapModels.values());
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Adds the PSM mirror model to the PIM models, keyed by its RDN, so a model with the same RDN
	 * would be replaced. It writes them all through exportPSM2Excel and then the component
	 * folders. Unlike most workers here, it has no finally block sending sendStopProcess.
	 */
	public void doExportPSM(File folder, SrvProgressImpl prog) throws Exception {
		Map<String, Model> allModels = dfcImpl.getInstance().getAllModelsOfPackage("com.telrito.dfc.mda",
				dfcImpl.getInstance().getPIMRoot().getModelRDN());
		Model mirrorModel = dfcImpl.getInstance().getPsmMirrorModel();
		allModels.put(mirrorModel.getRDN(), mirrorModel);
		DataUtil.exportPSM2Excel(prog, allModels.values(), folder, dfcImpl.getInstance());
		System.gc();
		DataUtil.exportCmpFolders(folder, dfcImpl.getInstance());
	}

	/**
	 * Exports relations for fixed, scheduled, stream and EFlow flows, with each flow given its own
	 * child slice. With 4 flows the slices are 0–25, 25–50 and so on. EFlows go to one named file
	 * each; the rest are written by exportDCoreRelations into the folder. Catalog.txt gets a
	 * "name=relationFile" line per flow with CRLF endings, written as UTF-8.
	 */
	public void doExportRelation(File folder, SrvProgressImpl prog) throws Exception {
		DCorePeriodic.getAllVisiblePeriodic();
		List<DCoreRoot> fixFlows = FlowMgr.getInstance().getAllFixedFlow();
		String sCatalog = "";		
		fixFlows.addAll(FlowMgr.getInstance().getAllScheduledFlow());
		fixFlows.addAll(StreamFlowMgr.getInstance().getAllStreamFlow());
		fixFlows.addAll(EFlowMgr.getInstance().getAllFlows());
		try {int total = fixFlows.size();
		for(int i = 0; i < fixFlows.size() ; i ++) {
			DCoreRoot flowMo = fixFlows.get(i);
			ProgressCtrlUtil.assertCancel(prog);
			ProgressCtrlUtil.sendProcess(prog, i*100/total, SrvRes.getString("Exporting relation of flow") + " : " + flowMo.getName(), true);
			sCatalog += flowMo.getName() + "=" + DataUtil.getRelationFileName(flowMo) + "\r\n";
			ChildProgress childProg = new ChildProgress(i*100/total, (i+1)*100/total, prog);
			if(flowMo instanceof EFlowMo) {
				DataUtil.exportEFlowRelations2File(childProg, (EFlowMo) flowMo, new File(folder, DataUtil.getRelationFileName(flowMo)), dfcImpl.getInstance());
			} else {
				DataUtil.exportDCoreRelations(childProg, flowMo, folder, dfcImpl.getInstance());
			}
		}
		ToolUtilities.saveFile(folder.getAbsolutePath() + "/" + "Catalog.txt", sCatalog.getBytes("UTF-8"), false);
		System.gc();
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}
	/**
	 * Writes one XML per environment that has variables, named after it. Passwords are encrypted
	 * before dumping. Each variable's system variable with the same RDN is encrypted according to
	 * the variable's type and appended to the same file. An environment without variables gets no
	 * file.
	 */
	public void doExportEnv(File folder, SrvProgressImpl prog) throws Exception {
		MDMgrConn moMgr = new MDMgrConn();
		try {
			List<Env> lstEnv = dfcImpl.getInstance().getAllEnvs();
			if (ToolUtilities.isCollectionEmpty(lstEnv))
				return;
			int i = 0;
			for (Env env : lstEnv) {
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, i*100/lstEnv.size(), SrvRes.getString("Export env") + " : " + env.getName(), true);
				i++;
				List<EnvVariable> lstVars = env.getAllVars();
				if (ToolUtilities.isObjectEmpty(lstVars))
					continue;
				lstVars = DataUtil.encryptVarPassword(lstVars);
				List lstAllVars = new ArrayList();
				lstAllVars.addAll(lstVars);
				for(EnvVariable var : lstVars) {
					SysEnvVariable sysVar = dfcImpl.getInstance().getSysEnvVar(var.getRDN());
					if(sysVar != null) {
						DataUtil.encryptSysVarPassword(sysVar, var.getType());
						lstAllVars.add(sysVar);
					}
				}
				BackupUtil.dumpDatasToFile(moMgr, folder.getAbsolutePath() + "/" + env.getName() + ".xml", lstAllVars, DFT_ENCODING, true);
			}
		}finally {
			moMgr.close();
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * One XML file per FBom named after it, then the FBom folder tree. The connection is closed
	 * and progress is stopped even on failure.
	 */
	public void doExportFbom(File folder, SrvProgressImpl prog) throws Exception {
		MDMgrConn moMgr = new MDMgrConn();
		try {
			List<Env> lstEnv = dfcImpl.getInstance().getAllEnvs();
			List<FBom> allFbom = dfcImpl.getInstance().getAllFBom();
			if(allFbom != null) {
				int cnt = allFbom.size();
				for(int j = 0; j < cnt; j++) {
					FBom bom = allFbom.get(j);
					ProgressCtrlUtil.assertCancel(prog);
					ProgressCtrlUtil.sendProcess(prog, j*100/cnt, SrvRes.getString("Export FBom") + " : " + bom.getName(), true);
					BackupUtil.dumpDatasToFile(moMgr, folder.getAbsolutePath() + "/" + bom.getName() + ".xml",ToolUtilities.newArrayList(bom), DFT_ENCODING, true);
				}
			}
			DataUtil.exportFbomFolders(folder, dfcImpl.getInstance());
		}finally {
			moMgr.close();
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Only .xml entries are imported as FBoms, but iFilePos counts every entry, so progress may
	 * skip values. The catalog folder FBomCatalog.fbomFolder is imported last, if present.
	 */
	public void doImportFbom(File folder, SrvProgressImpl prog) throws Exception {
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			int iFilePos = 0;
			for (File file : files) {
				ProgressCtrlUtil.assertCancel(prog);
				iFilePos++;
				if (ToolUtilities.isStringEqual(ToolUtilities.getExtOfFile(file.getName()), "xml", true)) {
					ProgressCtrlUtil.sendProcess(prog, iFilePos*100/files.length, SrvRes.getString("Importing XML file") + " : " + file.getName(), true);
					DataUtil.importFBom(file, dfcImpl.getInstance());
				}
			}
			File folderFile = new File(folder, "FBomCatalog.fbomFolder");
			if (folderFile.exists())
				DataUtil.importFBomFolders(dfcImpl.getInstance(), folderFile, true);
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Each top-level DFP is written to DFP_<index>.zip, so file names depend on list order, not on
	 * DFP names. NameCatalog.txt maps them with lines like "name-DFP_0.zip". The four-argument
	 * ChildProgress gives each DFP one step out of the list size.
	 */
	public void doExportDfp(File folder, SrvProgressImpl prog) throws Exception {
		try {
			String nameCatalog="";
			List<DFP> lstAllDfp = dfcImpl.getInstance().getChildDFP(null, false);
			for (int i=0;i<lstAllDfp.size();i++) {
				DFP dfp= lstAllDfp.get(i);
				String fileName="DFP_"+i+".zip";
				nameCatalog+=dfp.getName()+"-"+fileName+"\n";
				DataUtil.exportDFP(new ChildProgress(i, i+1, lstAllDfp.size(), prog), new File(folder, fileName), dfp, dfcImpl.getInstance(), false, true);
			}
			ToolUtilities.saveFile(folder.getAbsolutePath() + "/" + "NameCatalog.txt", nameCatalog, "UTF-8", false);
			DataUtil.exportDfpFolders(folder, dfcImpl.getInstance());
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Every readable .zip entry is imported as one DFP, whatever its name, each with a one-of-iCnt
	 * child step. The DataFlowPatternCatalog.dfpFolder tree follows, if present.
	 */
	public void doImportDfp(File folder, SrvProgressImpl prog) throws Exception {
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			int iCnt = files.length;
			for (int i=0;i< files.length;i++) {
				File file=files[i];
				ProgressCtrlUtil.assertCancel(prog);
				if (file.canRead() && ToolUtilities.isStringEqual("zip", ToolUtilities.getExtOfFile(file.getName()), true)) {
					ProgressCtrlUtil.sendProcess(prog, i, SrvRes.getString("Import DFP") + " : " + file.getName(), true);
					DataUtil.importOneDFP(new ChildProgress(i, i+1, iCnt, prog), file, dfcImpl.getInstance(), true, false, false);
				}
			}
			File folderFile = new File(folder, "DataFlowPatternCatalog.dfpFolder");
			if (folderFile.exists())
				DataUtil.importDfpFolders(dfcImpl.getInstance(), folderFile, true);
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Each readable zip is unpacked into tmpImportDFP_<uuid>/ under the working directory and its
	 * links are imported. The temp folder is deleted in the finally block even if the unzip or
	 * import throws.
	 */
	public void doImportDfpRel(File folder, SrvProgressImpl prog) throws Exception {
		try {
			File[] files = folder.listFiles();
			if (ToolUtilities.isArrayEmpty(files))
				return;
			int iCnt = files.length;
			for (int i = 0; i < files.length ; i++) {
				File file = files[i];
				ProgressCtrlUtil.assertCancel(prog);
				ChildProgress childProg = new ChildProgress(i, i+1, iCnt, prog);
				if (file.canRead() && ToolUtilities.isStringEqual("zip", ToolUtilities.getExtOfFile(file.getName()), true)) {
					ProgressCtrlUtil.sendProcess(childProg, 0, SrvRes.getString("Import DFP Realtion") + " : "  + file.getName(), true);
					File tmpFolder = new File("tmpImportDFP_" + ToolUtilities.allockUUID() + "/");
					ToolUtilities.createFolder(tmpFolder.getAbsolutePath());
					try {
						ProgressCtrlUtil.sendProcess(childProg, 1, SrvRes.getString("Unzip file") + " ... ...", true);
						ZipUtils.unzip(file.getAbsolutePath(), tmpFolder.getAbsolutePath());
						DataUtil.importDfpLinks(childProg, tmpFolder, dfcImpl.getInstance(), true);
					} finally {
						ToolUtilities.deleteFileFolder(tmpFolder);
					}
				}
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Writes every settings file in a fixed order with fixed progress bands: hooks 0–10, icons
	 * 10–20, plugins at 21, flow priority 21–60, EFlow resources 60–80, agents 80–85, schedule
	 * tasks 85–90. UDF library, resource pool and GTable follow at 93, 97 and 99. Cancel is only
	 * checked after the first two writes.
	 */
	public void doExportOtherSetting(File folder, SrvProgressImpl prog) throws Exception {
		MDMgrConn moMgr = new MDMgrConn();
		try {
			ChildProgress prog1 = new ChildProgress(0, 10, prog);
			List lstMos = SysHookMgr.getInstance().getAllHookMoFromDB() ;
			BackupUtil.dumpDatasToFile(prog1, moMgr, folder.getAbsolutePath() + "/" + _syshookFile,
					lstMos, DFT_ENCODING, true);
			ProgressCtrlUtil.assertCancel(prog);

			ChildProgress prog2 = new ChildProgress(10, 20, prog);
			lstMos = moMgr.getMOList(MDUtil.getClassNameForMo(IconMo.class));
			List lstIconMos = new ArrayList();
			for (int i=0;i<lstMos.size();i++) {
				// Works on a clone, so setIcon loads the icon content into the exported copy and
				// not into the object in the list returned by getMOList.
				IconMo mo = (IconMo) ((IconMo) lstMos.get(i)).clone();
				mo.setIcon(IconMo.getIcon(moMgr, mo.getRDN()));
				lstIconMos.add(mo);
			}
			BackupUtil.dumpDatasToFile(prog2, moMgr,
					folder.getAbsolutePath() + "/" + _usrIconFile, lstIconMos,
					DFT_ENCODING, true);
			ProgressCtrlUtil.assertCancel(prog);

			ProgressCtrlUtil.sendProcess(prog, 21, "Export System Plug-in", true);

			DataUtil.exportAllPlugin(new File(folder, _allPlugin + "/"), dfcImpl.getInstance());

			ChildProgress prog4 = new ChildProgress(21, 60, prog);
			List<DCoreRoot> allFlows = dfcImpl.getInstance().getAllFixedFlow();
			List schFlows = dfcImpl.getInstance().getAllScheduledFlow();
			if(!ToolUtilities.isObjectEmpty(schFlows)) {
				allFlows.addAll(schFlows);
			}
			allFlows.addAll(StreamFlowMgr.getInstance().getAllStreamFlow());
			allFlows.addAll(EFlowMgr.getInstance().getAllFlows());
			DataUtil.exportFlowPriority(prog4, allFlows, 
					new File(folder.getAbsolutePath() + "/" + _allPriorityFile), dfcImpl.getInstance());

			ChildProgress progRs = new ChildProgress(60, 80, prog);
			allFlows = (List<DCoreRoot>)(List)EFlowMgr.getInstance().getAllFlows();  // 只导出eflow的resource
			DataUtil.exportEFlowResource(progRs, allFlows, new File(folder.getAbsolutePath() + "/" + _flowResourceFile), dfcImpl.getInstance());

			ChildProgress prog5 = new ChildProgress(80, 85, prog);
			List<SshAgentMO> lstAgts = SshMasterMgr.getInstance().getAllDeamons();
			Iterator<SshAgentMO> it = lstAgts.iterator();
			// Removes only the first agent whose isServerProcess is true, then stops searching;
			// every other agent is exported to agent.xml.
			while(it.hasNext()) {
				SshAgentMO agt = it.next();
				if(agt.isServerProcess()) {
					it.remove();
					break;
				}
			}
			BackupUtil.dumpDatasToFile(prog5, moMgr,
					folder.getAbsolutePath() + "/" + _agentFile, lstAgts, DFT_ENCODING, true);
			
			ChildProgress prog6 = new ChildProgress(85, 90, prog);
			List<ScheduleTaskMo> lstTasks = ScheduleTaskMgr.getInstance().getAllScheduleTask();
			DataUtil.exportScheduleTask(prog6, lstTasks, new File(folder, _schTaskFile), dfcImpl.getInstance());
			
			ProgressCtrlUtil.sendProcess(prog, 93, "Export UDF Library", true);
			DataUtil.exportUdfLibrary(new File(folder, _udfLibFile).getAbsolutePath(), dfcImpl.getInstance(), null);
			
			ProgressCtrlUtil.sendProcess(prog, 97, "Export Resource Pool", true);
			DataUtil.exportResourceMos(new File(folder, _resFile), dfcImpl.getInstance());
			
			ProgressCtrlUtil.sendProcess(prog, 99, "Export GTable", true);
			BackupUtil.dumpDatasToFile(moMgr, folder.getAbsolutePath() + "/" + _gtableFile, dfcutil.getDfcIntf().getAllGTable(), DFT_ENCODING, true);
		}finally {
			moMgr.close();
			ProgressCtrlUtil.sendStopProcess(prog);
		}

	}

	/**
	 * One XML file per component stream class, named from getName, with the model dumped as text
	 * through mdaMgr in DFT_ENCODING.
	 */
	public void doExportCmpStreamClass(File folder, SrvProgressImpl prog) throws Exception {
		try {
			Set<Model> allCmpClass = dfcImpl.getInstance().getAllCmpStreamClass(false);
			if(ToolUtilities.isObjectEmpty(allCmpClass)) {
				return;
			}
			int iPos = 0;
			for (Model cmpClass : allCmpClass) {
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, iPos * 100 / allCmpClass.size(),
						SrvRes.getString("Exporting cmp stream class") + " : " + cmpClass.getNameText(), true);
				iPos ++;
				String sxml = mdaMgr.getInstance().dumpModelToString(cmpClass, DFT_ENCODING, true);
				ToolUtilities.createFile(folder.getAbsolutePath() + "/" + cmpClass.getName() + ".xml", sxml, DFT_ENCODING);
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Same as doExportCmpStreamClass but over the entity classes from getAllEntityClass(false).
	 */
	public void doExportEntityClass(File folder, SrvProgressImpl prog) throws Exception {
		try {
			Set<Model> allEnti = dfcImpl.getInstance().getAllEntityClass(false);
			if (ToolUtilities.isObjectEmpty(allEnti))
				return;
			int iPos = 0;
			for (Model entity : allEnti) {
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, iPos * 100 / allEnti.size(),
						SrvRes.getString("Exporting entity class") + " : " + entity.getNameText(), true);
				iPos ++;
				String sxml = mdaMgr.getInstance().dumpModelToString(entity, DFT_ENCODING, true);
				ToolUtilities.createFile(folder.getAbsolutePath() + "/" + entity.getName() + ".xml", sxml, DFT_ENCODING);
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Fixed, scheduled, stream and EFlow flows are combined, and each gets a child slice while
	 * DataUtil writes its queues into the folder.
	 */
	public void doExportQueue(File folder, SrvProgressImpl prog) throws Exception {
		List<DCoreRoot> fixFlows = FlowMgr.getInstance().getAllFixedFlow();
		fixFlows.addAll(FlowMgr.getInstance().getAllScheduledFlow());
		fixFlows.addAll(StreamFlowMgr.getInstance().getAllStreamFlow());
		fixFlows.addAll(EFlowMgr.getInstance().getAllFlows());

		for(int i = 0; i < fixFlows.size() ; i ++) {
			ProgressCtrlUtil.assertCancel(prog);
			DataUtil.exportDCoreQueues(new ChildProgress(i*100/fixFlows.size(), (i+1)*100/fixFlows.size(), prog), fixFlows.get(i), folder, dfcImpl.getInstance());
		}
	}

	/**
	 * Fixed, scheduled and stream flows go to flow_root.xml and EFlows go to eflow.xml. This
	 * matches doImportFlowRoot, which reads eflow.xml as EFlowMo and every other non-folder file
	 * as DCoreRoot. The four folder trees are written after the flow files.
	 */
	public void doExportFlowRoot(File folder, SrvProgressImpl prog) throws Exception {
		MDMgrConn moMgr = new MDMgrConn();
		try {
			List<DCoreRoot> lstFlows = FlowMgr.getInstance().getAllFixedFlow();
			lstFlows.addAll(FlowMgr.getInstance().getAllScheduledFlow());
			lstFlows.addAll(StreamFlowMgr.getInstance().getAllStreamFlow());
			BackupUtil.dumpDatasToFile(moMgr, folder.getAbsolutePath() + "/flow_root.xml",
					lstFlows, DFT_ENCODING, true);

			List<EFlowMo> lstEFlows = EFlowMgr.getInstance().getAllFlowForExport();
			BackupUtil.dumpDatasToFile(moMgr, folder.getAbsolutePath() + "/" + _eflowFile, 
					lstEFlows, DFT_ENCODING, true);
			
			DataUtil.exportFixFlowFolders(folder, dfcImpl.getInstance());
			DataUtil.exportScheduledFlowFolders(folder, dfcImpl.getInstance());
			DataUtil.exportStreamFlowFolders(folder, dfcImpl.getInstance());
			DataUtil.exportEFlowFolder(folder, dfcImpl.getInstance());
			
		}finally {
			moMgr.close();
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}
	
	/**
	 * The temp-flow list comes from a server progress object polled into the 0–50 slice, and the
	 * files are written in the 51–100 slice.
	 */
	public void doExportTmpFlow(File folder, SrvProgressImpl prog) throws Exception {
		try{
			SrvProgressIntf<List<SimpleTempFlow>> srvProg = dfcImpl.getInstance().getAllTmpFlowSimple();
			List<SimpleTempFlow> lstTmpFlows = (List<SimpleTempFlow>) ProgressCtrlUtil.startPollingServerProgress(srvProg, new ChildProgress(0, 50, prog));
			DataUtil.exportTmpFlow(lstTmpFlows, new ChildProgress(51, 100, prog), folder, false);
			System.gc();
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Exports each child of the project root with its folder structure. Maximum is n+1, and i is
	 * incremented before reporting, so steps run 1..n.
	 */
	public void doExportProject(File folder, SrvProgressImpl prog) throws Exception {
		try {
			ProjectRoot pjRoot = dfcImpl.getInstance().getProjectRoot();
			List<ManagedData> pjMos = dfcImpl.getInstance().getChildMos(pjRoot.getRDN());
			if(ToolUtilities.isCollectionEmpty(pjMos)) {
				return;
			}
			prog.setMaximum(pjMos.size()+1);
			int i = 0;
			for (ManagedData pjMo : pjMos) {
				ProgressCtrlUtil.assertCancel(prog);
				i++;
				ProgressCtrlUtil.sendProcess(prog, i, SrvRes.getString("Export project") + " : " + pjMo.getName(), true);
				DataUtil.doExportNamedMoWithFolder((NamedMO) pjMo, folder.getAbsolutePath(), ProjectFolder.class, dfcImpl.getInstance());
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	public void doExportSystem(File folder, SrvProgressImpl prog) throws Exception {
		try {
			SystemBackupMgr.doExport(prog, folder.getAbsolutePath());
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	public void doExportVersion(File folder, SrvProgressImpl prog) throws Exception {
		try {
			DataUtil.exportVersion2XML(prog, folder, dfcImpl.getInstance());
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	//////////////////////////////////////////////////////////////export core node status////////////////////////////////////////////////////////////
	public void doExportCoreStatus(File folder, SrvProgressImpl prog) throws Exception {
		// Exports status for fixed, scheduled, stream and EFlow flows, one file each, named by
		// getStatusFileName. EFlow bytes come from EFlowMgr and the rest from exportOneFlowStatus
		// below. FlowName.catalog lists "name=file" lines. On import, doImportCoreStatus picks
		// files by CORE_STATUS_FILE_EXT.
		try {
			List<DCoreRoot> allFlow = FlowMgr.getInstance().getAllFixedFlow();
			allFlow.addAll(FlowMgr.getInstance().getAllScheduledFlow());
			allFlow.addAll(StreamFlowMgr.getInstance().getAllStreamFlow());
			allFlow.addAll(EFlowMgr.getInstance().getAllFlows());
			String catalog = "";

			for(int i = 0 ; i < allFlow.size(); i ++) {
				ProgressCtrlUtil.assertCancel(prog);
				DCoreRoot flowRoot = allFlow.get(i);
				ChildProgress subProg = new ChildProgress(i*100/allFlow.size(), 
						(i+1)*100/allFlow.size(), prog);
				String fileName = RecoveryConst.getStatusFileName(flowRoot);
				String sDstFile = folder.getAbsolutePath() + "/" + fileName;
				catalog += flowRoot.getName() + "=" + fileName + "\n";
				if(flowRoot instanceof EFlowMo) {
					byte[] bytes = EFlowMgr.getInstance().exportOneFlowStatus(subProg, flowRoot.getRDN());
					ToolUtilities.saveFile(sDstFile, bytes, false);
				}
				else {
					byte[] bytes = exportOneFlowStatus(subProg, flowRoot.getRDN());
					ToolUtilities.saveFile(sDstFile, bytes, false);
				}
			}
			ToolUtilities.saveFile(folder.getAbsolutePath() + "/" + "FlowName.catalog", catalog, "UTF-8", false);
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Starts doExportOneFlowStatus on another thread and returns its progress object, which later
	 * carries the XML bytes as its result.
	 */
	public SrvProgressIntf<byte[]> exportOneFlowStatus(String flowRDN) throws RemoteException {
		SrvProgressIntf<byte[]> srvProg = new SrvProgressImpl();
		ToolUtilities.asynCallFunction(this, "doExportOneFlowStatus", new Object[] {srvProg, flowRDN});
		return srvProg;
	}

	/**
	 * The same progress object is both the progress sink and the result holder. isAlive is cleared
	 * in the finally block, so a poller always sees the end, whether a result or an exception was
	 * set.
	 */
	public void doExportOneFlowStatus(SrvProgressImpl<byte[]> srvProg, String flowRDN) {
		try {
			byte[] result = exportOneFlowStatus(srvProg, flowRDN);
			srvProg.setResult(result);
		} catch (Throwable err) {
			srvProg.setException(err);
		} finally {
			srvProg.setIsAlive(false);
		}
	}

	/**
	 * Streams the flow's status XML into a random temp file and returns its bytes. Inside a
	 * Context element, a Datas element holds the flow root first, then one element per cached
	 * node. Each node gets its last trace and start-condition trace when they are non-empty.
	 * importOneFlowStatus relies on the root element appearing among these and treats every other
	 * element as a node pool.
	 */
	public byte[] exportOneFlowStatus(ProgressControllerFEIntf prog, String flowRDN) throws Exception {
		DCoreCache cache = FlowMgr.getInstance().getJobCache(flowRDN);
		List<DCoreCacheNode> coreNodes = cache.getAllCachedNodes();
		String sTmpFile   = ToolUtilities.randomFileName();
		MDMgrConn moConn = new MDMgrConn();
		XMLWriter out = null;
		try {
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding(DFT_ENCODING);
			format.setIndent(true);
			format.setNewlines(true);
			format.setTrimText(false);
			format.setPadText(true);
			// writeOpen and writeClose emit only start and end tags, so elements are written one
			// by one instead of building the whole document in memory.
			out = new XMLWriter(new FileOutputStream(sTmpFile), format);
			out.startDocument();
			Element elmHead = DocumentHelper.createElement("Context");
			out.writeOpen(elmHead);

			Element datasElement = DocumentHelper.createElement("Datas");
			out.writeOpen(datasElement);
			out.write(BackupUtil.ManagedDataToElment(moConn, cache.getDCoreRoot(), DFT_ENCODING,
					false));

			// iPos++ inside the expression reports the old value. For 4 nodes the messages show 0,
			// 25, 50 and 75. With no nodes the loop does not run, so iSize 0 is never used as a
			// divisor.
			int iSize = coreNodes.size(), iPos = 0;
			for (DCoreCacheNode node : coreNodes) {
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, iPos++ * 100 / iSize, SrvRes.getString("Export flow node")
						+ "(" + cache.getName() + ") : " + node.getName(), true);
				DCoreBase coreMo = DCoreCacheNode.node2Mo(node);
				String trace = DCoreBase.getLastTrace(moConn, coreMo.getRDN());
				if(!ToolUtilities.isStringEmpty(trace)) {
					coreMo.setLastTrace(trace);
				}
				String scTrace = DCoreBase.getStartConditionTrace(moConn, coreMo.getRDN());
				if(!ToolUtilities.isStringEmpty(scTrace)) {
					coreMo.setStartConditionTrace(scTrace);
				}
				out.write(BackupUtil.ManagedDataToElment(moConn, coreMo, DFT_ENCODING, false));
				// iPos is already incremented here, so LoadingMgr.addLoading runs after the 3rd,
				// 6th, 9th node and so on.
				if(iPos % 3 == 0) {
					LoadingMgr.addLoading();
				}
			}
			out.writeClose(datasElement);
			out.writeClose(elmHead);
			out.endDocument();
			out.close();
			return ToolUtilities.readAndDeleteFile(sTmpFile);
		} finally {
			moConn.close();
			ToolUtilities.deleteFileFolder(new File(sTmpFile));
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}


	/**
	 * History export covers fixed, scheduled and stream flows only, not EFlows. Each file is named
	 * by getFileNameLabel plus .xml.
	 */
	public void doExportCoreHistory(File folder, SrvProgressImpl prog) throws Exception {
		try {
			List<DCoreRoot> allFlow = FlowMgr.getInstance().getAllFixedFlow();
			allFlow.addAll(FlowMgr.getInstance().getAllScheduledFlow());
			allFlow.addAll(StreamFlowMgr.getInstance().getAllStreamFlow());

			for(int i = 0 ; i < allFlow.size(); i ++) {
				ProgressCtrlUtil.assertCancel(prog);
				DCoreRoot flowRoot = allFlow.get(i);
				ChildProgress subProg = new ChildProgress(i*100/allFlow.size(), 
						(i+1)*100/allFlow.size(), prog);
				String sDstFile = folder.getAbsolutePath() + "/" + flowRoot.getFileNameLabel() + ".xml";
				byte[] bytes = exportOneFlowHistory(subProg, flowRoot.getRDN());
				ToolUtilities.saveFile(sDstFile, bytes, false);
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Same XML envelope as exportOneFlowStatus. For each node, all history rows are fetched in one
	 * page from 0 to Integer.MAX_VALUE and each is written as an element.
	 */
	public byte[] exportOneFlowHistory(ProgressControllerFEIntf prog, String flowRDN) throws Exception {
		DCoreCache cache = FlowMgr.getInstance().getJobCache(flowRDN);
		List<DCoreCacheNode> coreNodes = cache.getAllCachedNodes();
		String sTmpFile   = ToolUtilities.randomFileName();
		MDMgrConn moConn = new MDMgrConn();
		XMLWriter out = null;
		try {
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding(DFT_ENCODING);
			format.setIndent(true);
			format.setNewlines(true);
			format.setTrimText(false);
			format.setPadText(true);
			out = new XMLWriter(new FileOutputStream(sTmpFile), format);
			out.startDocument();
			Element elmHead = DocumentHelper.createElement("Context");
			out.writeOpen(elmHead);

			Element datasElement = DocumentHelper.createElement("Datas");
			out.writeOpen(datasElement);
			out.write(BackupUtil.ManagedDataToElment(moConn, cache.getDCoreRoot(), DFT_ENCODING, false));

			int iSize = coreNodes.size(), iPos = 0;
			for (DCoreCacheNode node : coreNodes) {
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, iPos++ * 100 / iSize, SrvRes.getString("Export flow node")
						+ "(" + SrvRes.getString(cache.getName()) + ") : " + node.getName(), true);
				MultiPageResult<DCorePoolHistory> lstHis  = DCoreHistoryMgr.getInstance().queryPoolHistory(
						node.getRDN(), 0, Integer.MAX_VALUE);
				if(lstHis != null && lstHis.hasData()) {
					for(DCorePoolHistory his : lstHis.getListData()) {
						out.write(BackupUtil.ManagedDataToElment(moConn, his, DFT_ENCODING, false));
					}
				}
			}
			out.writeClose(datasElement);
			out.writeClose(elmHead);
			out.endDocument();
			out.close();
			return ToolUtilities.readAndDeleteFile(sTmpFile);
		} finally {
			moConn.close();
			ToolUtilities.deleteFileFolder(new File(sTmpFile));
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}


	/**
	 * Each file gets a slice of the bar: 20% for loading and 80% for importing. The first element
	 * whose class is DCoreRoot or ScheduledFlow picks the target flow: a user fixed flow by name,
	 * a scheduled flow by name, or otherwise a system fixed flow by its Periodic value. Every
	 * non-root element is then imported as history into that flow. A file with no root element, or
	 * whose flow is not found, is skipped.
	 */
	public void doImportCoreHistory(File folder, SrvProgressImpl prog) throws Exception {
		try {
			File[] files = folder.listFiles();
			if (files == null)
				return;
			int iFilePos = 0;
			for (File file : files) {
				ChildProgress subProg = new ChildProgress(iFilePos * 100 / files.length, 
						(iFilePos+1 )* 100 / files.length, prog);
				iFilePos ++;
				ChildProgress readFileProg = new ChildProgress(0, 20, subProg);
				ProgressCtrlUtil.sendProcess(readFileProg, 1, SrvRes.getString("Loading XML file") + " : " + file.getName(), true);
				List<ManagedData> lstMos = BackupUtil.restoreDatasFromString(MDUtil.getClassNameForMo(DCorePoolHistory.class),
						file.getAbsolutePath(), false);
				ProgressCtrlUtil.sendProcess(readFileProg, 100, " OK ", false);

				ChildProgress importFileProg = new ChildProgress(20, 100, subProg);
				int iPos = 0;
				DCoreRoot dstFlow = null;
				String sFlowName = null;
				for(ManagedData mo : lstMos) {
					ProgressCtrlUtil.assertCancel(importFileProg);
					if(MDUtil.getClassNameForMo(DCoreRoot.class).equals(BackupUtil.getExportClassName(mo)) ||
							MDUtil.getClassNameForMo(ScheduledFlow.class).equals(BackupUtil.getExportClassName(mo))) {
						int period = ToolUtilities.getInteger(mo.getProperties().get("Periodic"));
						// Missing flowType or name properties fall back to the given default
						// string.
						String sFlowType = ToolUtilities.getString(mo.getProperties().get("flowType"), "system fix schedule");
						sFlowName = ToolUtilities.getString(mo.getProperties().get("name"), "system fix schedule");
						if (!ToolUtilities.isStringEmpty(sFlowType) && DCoreRoot.isUserFixedFlow(sFlowType)) 
							dstFlow = FlowMgr.getInstance().getFixedFlowByName(sFlowName);
						else if (!ToolUtilities.isStringEmpty(sFlowType) && DCoreRoot.isScheduledFlow(sFlowType))	
							dstFlow = FlowMgr.getInstance().getScheduledFlow(sFlowName);
						else	
							dstFlow = FlowMgr.getInstance().getSystemFixedFlow(DCorePeriodic.getPeriodicByInt(period));
						break;
					}
				}
				if(dstFlow != null) {
					for(ManagedData mo : lstMos) {
						ProgressCtrlUtil.assertCancel(importFileProg);
						if(!MDUtil.getClassNameForMo(DCoreRoot.class).equals(BackupUtil.getExportClassName(mo)) &&
								!MDUtil.getClassNameForMo(ScheduledFlow.class).equals(BackupUtil.getExportClassName(mo))) {
							DCorePoolHistory his = (DCorePoolHistory) mo;
							ProgressCtrlUtil.sendProcess(importFileProg, 
									iPos * 100 / lstMos.size(), SrvRes.getString("Import core node history")  + " (" +
											SrvRes.getString(his.getPeriodicObj().getDesc()) + ") : " 
											+ his.getName(), true);
							iPos++;
							DCoreHistoryMgr.getInstance().importHistoryFromXml(dstFlow, his);
						}
					}
				}
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Only files with the status extension are imported, each into the flow its own root element
	 * names (limit null). Every file still takes a progress slice.
	 */
	public void doImportCoreStatus(File folder, SrvProgressImpl prog) throws Exception {
		try {
			File[] files = folder.listFiles();
			int iFilePos = 0;
			for(File file : files) {
				ChildProgress subProg = new ChildProgress(iFilePos * 100 / files.length, 
						(iFilePos + 1)* 100 / files.length, prog);
				iFilePos++;
				if(ToolUtilities.isStringEqual(ToolUtilities.getExtOfFile(file.getName()), 
						RecoveryConst.CORE_STATUS_FILE_EXT, true)) {
					importOneFlowStatus(null, file, subProg);
				}
			}
		}finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * limitDstFlow如果不为空，则只导入该指定流程
	 */
	public void importOneFlowStatus(DCoreRoot limitDstFlow, File file, ProgressControllerFEIntf prog) throws Exception {
		// The first root-class element, of four possible classes, picks the target by flowType:
		// user fixed, scheduled, stream or EFlow by name, otherwise system fixed by Periodic. If
		// no target flow is found, nothing is imported. A limit flow with a different RDN throws.
		// An EFlow is always switched to the saved opTime; other flows change opTime only when it
		// differs. Every non-root element is then imported as a pool.
		try {
			ChildProgress readFileProg = new ChildProgress(0, 20, prog);
			ProgressCtrlUtil.sendProcess(readFileProg, 1, SrvRes.getString("Loading XML file") + " : " + file.getName(), true);
			List<ManagedData> lstMos = BackupUtil.restoreDatasFromString(MDUtil.getClassNameForMo(DCorePool.class),
					file.getAbsolutePath(), false);
			ProgressCtrlUtil.sendProcess(readFileProg, 100, " OK ", false);

			ChildProgress importFileProg = new ChildProgress(20, 100, prog);
			int iPos = 0;

			DCoreRoot dstFlow = null;
			String sFlowName = null;
			for(ManagedData mo : lstMos) {
				ProgressCtrlUtil.assertCancel(importFileProg);
				String flowClass = BackupUtil.getExportClassName(mo);
				if(MDUtil.getClassNameForMo(DCoreRoot.class).equals(flowClass) ||
						MDUtil.getClassNameForMo(ScheduledFlow.class).equals(flowClass) || 
						MDUtil.getClassNameForMo(StreamFlow.class).equals(flowClass) ||
						MDUtil.getClassNameForMo(EFlowMo.class).equals(flowClass)) {
					long opTime = ToolUtilities.getLong(mo.getAttribute("opTime"));
					int period = ToolUtilities.getInteger(mo.getProperties().get("Periodic"));
					String sFlowType = ToolUtilities.getString(mo.getProperties().get("flowType"), "system fix schedule");
					sFlowName = ToolUtilities.getString(mo.getProperties().get("name"), "system fix schedule");
					if (!ToolUtilities.isStringEmpty(sFlowType) && DCoreRoot.isUserFixedFlow(sFlowType)) 
						dstFlow = FlowMgr.getInstance().getFixedFlowByName(sFlowName);
					else if (!ToolUtilities.isStringEmpty(sFlowType) && DCoreRoot.isScheduledFlow(sFlowType))	
						dstFlow = FlowMgr.getInstance().getScheduledFlow(sFlowName);
					else if (!ToolUtilities.isStringEmpty(sFlowType) && DCoreRoot.isStreamFlow(sFlowType))	
						dstFlow = StreamFlowMgr.getInstance().getFlowByName(sFlowName);
					else if (!ToolUtilities.isStringEmpty(sFlowType) && DCoreRoot.isEFlow(sFlowType))	
						dstFlow = EFlowMgr.getInstance().getFlowByName(sFlowName);
					else	
						dstFlow = FlowMgr.getInstance().getSystemFixedFlow(DCorePeriodic.getPeriodicByInt(period));
					
					if(dstFlow == null) 
						return;
					
					if(limitDstFlow != null && !limitDstFlow.getRDN().equals(
							dstFlow.getRDN())) {
						throw new Exception(
								SrvRes.getString("Import flow is unmatch with") + " : " + sFlowName);
					}

					if(dstFlow instanceof EFlowMo) {
						ProgressCtrlUtil.sendProcess(importFileProg,
								iPos * 100 / lstMos.size(),
								SrvRes.getString("Switching optime of flow to") + " : "
										+ ToolUtilities.time2String(opTime, false)  + " (" + mo.getName() + ")", true);
						EFlowMgr.getInstance().forceSwitchPeriodic((EFlowMo) dstFlow, 
								SrvRes.getString("Import status from file"), opTime);
					} else if (dstFlow.getOpTimeMill() != opTime) {
						ProgressCtrlUtil.sendProcess(importFileProg,
								iPos * 100 / lstMos.size(),
								SrvRes.getString("Switching optime of flow to") + " : "
										+ ToolUtilities.time2String(opTime, false)  + " (" + mo.getName() + ")", true);
						FlowMgr.getInstance().setFlowOptime(dstFlow.getRDN(), opTime);
					}
					break;
				}
			}
			for(ManagedData mo2 : lstMos) {
				ProgressCtrlUtil.assertCancel(importFileProg);
				String flowClass = BackupUtil.getExportClassName(mo2);
				if(!MDUtil.getClassNameForMo(DCoreRoot.class).equals(flowClass) &&
						!MDUtil.getClassNameForMo(ScheduledFlow.class).equals(flowClass) &&
						!MDUtil.getClassNameForMo(StreamFlow.class).equals(flowClass) &&
						!MDUtil.getClassNameForMo(EFlowMo.class).equals(flowClass)) {
					DCorePool corePool = (DCorePool) mo2;
					
					if(dstFlow instanceof EFlowMo) {
						ProgressCtrlUtil.sendProcess(importFileProg, 
								iPos * 100 / lstMos.size(), SrvRes.getString("Import enode status")  + " (" +
										dstFlow.getName() + ") : " + mo2.getName(), true);
						EFlowMgr.getInstance().importCoreStatus((EFlowMo)dstFlow, corePool, true);
					}
					else {
						// With a limit flow, each pool's period must match the limit's periodic.
						// The check runs per pool, so pools before a mismatching one are already
						// imported when the exception is thrown.
						if(limitDstFlow != null && limitDstFlow.getPeriodic().getPeriodic() != corePool.getPeriod()) {
							throw new Exception(
									SrvRes.getString("Import periodic is unmatch with") + " : " + SrvRes.getString(corePool.getPeriodicObj().getDesc()));
						}
						ProgressCtrlUtil.sendProcess(importFileProg, 
								iPos * 100 / lstMos.size(), SrvRes.getString("Import core node status")  + " (" +
										SrvRes.getString(corePool.getPeriodicObj().getDesc()) + ") : " + mo2.getName(), true);
						DCoreCache.importCoreStatus(dstFlow, corePool);
					}
					iPos ++;
				}
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * 异步importOneFlowStatus，limitDstFlow如果不为空，则只导入该指定流程
	 */
	public SrvProgressIntf importOneFlowStatusAsync(DCoreRoot limitDstFlow, byte[] file) throws UnsupportedEncodingException, IOException {
		// Starts doImportOneFlowStatusAsync on another thread with the uploaded bytes and returns
		// the progress object that will carry OK or the exception.
		SrvProgressIntf srvProg = new SrvProgressImpl();
		ToolUtilities.asynCallFunction(this, "doImportOneFlowStatusAsync", new Object[] {limitDstFlow, file, srvProg});
		return srvProg;
	}

	/**
	 * Saves the bytes to a temp file and imports with srvProg as the progress sink. It records OK
	 * or the Throwable, deletes the temp file and clears isAlive in the finally block, so the
	 * poller always sees the end.
	 */
	public void doImportOneFlowStatusAsync(DCoreRoot limitDstFlow, byte[] fileByte, SrvProgressImpl srvProg) throws UnsupportedEncodingException, IOException {
		File file = ToolUtilities.createTmpFile();
		try {
			ToolUtilities.saveFile(file.getAbsolutePath(), fileByte, false);
			importOneFlowStatus(limitDstFlow, file, srvProg);
			srvProg.setResult_OK();
		} catch(Throwable err) {
			srvProg.setException(err);
		} finally {
			ToolUtilities.deleteFileFolder(file);
			srvProg.setIsAlive(false);
		}
	}
	///////////////////////////////////////////////////////////////////////////////////java project///////////////////////////////////////////

	public void doExportJavaProject(File folder, SrvProgressImpl prog) throws Exception {
		// Read-only projects are skipped but still count toward the progress divisor. The folder
		// name is the RDN with '=' replaced by "__", e.g. "Prj=a" becomes "Prj__a", unless the
		// project name is itself a valid file name, in which case the name is used.
		String sEncoding = DFT_ENCODING;
		try {
			List<JavaProjectMo> lstPjs = JavaProjectMgr.getInstance().getAllProjects();
			for(int i = 0; i < lstPjs.size() ; i++) {
				JavaProjectMo pjMo = lstPjs.get(i);
				if(pjMo.isReadOnly())
					continue;
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, i*100/lstPjs.size(), SrvRes.getString("Export Java Project") + " : " + pjMo.getName(), true);
				ChildProgress childProg = new ChildProgress(i*100/lstPjs.size(), (i+1)*100/lstPjs.size(), prog);
				String folderName = ToolUtilities.replaceAll(pjMo.getRDN(), "=", "__");
				if(ToolUtilities.isValidFileName(pjMo.getName())) {
					folderName = pjMo.getName();
				}
				DataUtil.exportOneJavaProject(childProg, pjMo, new File(folder, folderName + "/"));
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Dependencies are applied only after every project is imported, so a name in
	 * ProjectDepend.telrito can refer to a project that comes later in the listing. Dependencies
	 * are keyed by the imported project's RDN. A folder without Project.telrito is skipped.
	 */
	public void doImportJavaProject(File folder, SrvProgressImpl prog) throws Exception {
		try {
			File[] selFiles = folder.listFiles();
			if(ToolUtilities.isArrayEmpty(selFiles)) {
				ProgressCtrlUtil.sendStopProcess(prog);
				return;
			}

			Map<String, List<String>> mapPrj2Dep = new TreeMap<String, List<String>>();
			int iPjCnt = selFiles.length;
			// Every entry takes a slice of i*100/iPjCnt to (i+1)*100/iPjCnt, including plain files
			// and folders without Project.telrito, which import nothing.
			for (int i=0;i<selFiles.length;i++) {
				ProgressCtrlUtil.assertCancel(prog);
				File pjFolder = selFiles[i];
				if (pjFolder.isDirectory()) {
					File[] files = pjFolder.listFiles();
					if (files != null) {
						File pjFile = null;
						for (File fl : files) {
							if (fl.isFile() && ToolUtilities.isStringEqual(fl.getName(), "Project.telrito", true)) {
								pjFile=fl;
							}
						}
						if (pjFile!=null) {
							ProgressCtrlUtil.sendProcess(prog, i, SrvRes.getString("Import java project") 
									+ " : " + pjFile.getName(), true);
							JavaProjectMo prjMo = DataUtil.importOneJavaProject(new ChildProgress(i*100/iPjCnt, (i+1)*100/iPjCnt, prog), pjFile, dfcImpl.getInstance());
							File fileDep = new File(pjFile.getParentFile().getAbsolutePath(), "ProjectDepend.telrito");
							if (fileDep.exists() && fileDep.canRead()) {
								String fileCxt = ToolUtilities.readFile(fileDep.getAbsolutePath(), "UTF-8");
								// The dependency file is split on "\n" into project names. They
								// are stored under the new project's RDN and applied in the second
								// loop after all projects exist.
								List<String> lstDepName = ToolUtilities.getSplitedString(fileCxt, "\n", true);
								if (!ToolUtilities.isObjectEmpty(lstDepName)) mapPrj2Dep.put(prjMo.getRDN(), lstDepName);
							}
						}
					}
				}
			}
			if (!ToolUtilities.isObjectEmpty(mapPrj2Dep)) {
				for (Map.Entry<String, List<String>> entry : mapPrj2Dep.entrySet()) {
					JavaProjectMo mo = (JavaProjectMo) BaseMgr.getInstance().getMo(entry.getKey());
					JavaProjectMgr.getInstance().importDepend_ByName(mo, entry.getValue());
				}
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	////////////////////////////////////////////////// EFlow History ////////////////////////////////////////////////////
	public byte[] exportEFlowHistoryZip(ProgressControllerFEIntf prog, String flowRdn) throws Exception {
		// Folder and zip get separate UUIDs under temp/. History fills the 0–90 slice and zipping
		// reports 91. Each deletion in the finally block is wrapped so a failure is only logged
		// and does not replace the result or the original exception.
		File tmpFolder = new File("temp", "ExportHistory_" + ToolUtilities.allockUUIDWithUnderline());
		File zipFile = new File("temp", "ExportHistory_" + ToolUtilities.allockUUIDWithUnderline() + ".zip");
		try {
			exportEFlowHistory2Folder(new ChildProgress(0,90,prog), flowRdn, tmpFolder.getAbsolutePath());
			ProgressCtrlUtil.assertCancel(prog);
			ProgressCtrlUtil.sendProcess(prog, 91, "Zip file ... ", true);
			ZipUtils.zip(tmpFolder.getAbsolutePath(), zipFile.getAbsolutePath(), "UTF-8");
			return ToolUtilities.readFile(zipFile.getAbsolutePath());
		} finally {
			ProgressCtrlUtil.sendProcess(prog, 98, "Delete temporary files ... ", true);
			try{
				ToolUtilities.deleteFileFolder(tmpFolder);
			} catch(Throwable err) {
				ToolUtilities.error(this.LOG, err);
			}
			try{
				ToolUtilities.deleteFileFolder(zipFile.getAbsolutePath());
			} catch(Throwable err) {
				ToolUtilities.error(this.LOG, err);
			}
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}
	
	public void exportEFlowHistory2Folder(ProgressControllerFEIntf prog, String flowRDN, String dstFolder) throws Exception {
		// 先取得所有节点名，再逐个节点query history
		Map<String, String> mapNodes = EFlowMgr.getInstance().queryAllNodeName(flowRDN); 
		// Map keys are node RDNs, used for the query; values are node names, written to the files.
		// pos is incremented inside the progress call before the file name is built, so files are
		// node_1.his, node_2.his and so on. A node with no history still gets a catalog line but
		// no file.
		int cnt = mapNodes.size();
		int pos = 0;
		String catalog = "";
		for(Map.Entry<String, String> nodeEnt : mapNodes.entrySet()) {
			ProgressCtrlUtil.assertCancel(prog);
			ProgressCtrlUtil.sendProcess(prog, pos++ * 100/cnt, 
			SrvRes.getString("Export node history status") + " : " + nodeEnt.getValue(), true);
			String nodeName = nodeEnt.getValue();
			String dstFileName = "node_" + pos + "." + "his"; 
			catalog += nodeName + "=" + dstFileName + "\n"; 
			MultiPageResult<HistoryRow> res = EFlowMgr.getInstance().queryHistoryRows(
				flowRDN, ToolUtilities.newArrayList(nodeEnt.getKey()), 
				0, Integer.MAX_VALUE);
			if(res.hasData()) {
				ProgressCtrlUtil.assertCancel(prog);
				File nodeFile = new File(dstFolder, dstFileName);
				ToolUtilities.createFile(nodeFile.getAbsolutePath(), null, "UTF-8");
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(nodeFile));
				try {
					JSONArray jsonA = new JSONArray();
					for(HistoryRow row : res.getListData()) {
						// Each row's rdn is overwritten with the node name, so the import can map
						// it back to the RDN of the node with that name in the target flow.
						row.setRdn(nodeName);
						jsonA.add(row);
					}
					String js = jsonA.toString();
					os.write(js.getBytes("UTF-8"));
				}finally {
					os.close();
				}
			}
			// The catalog is rewritten after each node with every line so far, so it holds all
			// entries once the loop ends.
			ToolUtilities.createFile(dstFolder + "/" + "HistoryNode.catalog", catalog, "UTF-8");
		}
	}

	/**
	 * The folder must exist and be a directory, and the flow must exist. Each .his entry (not the
	 * catalog) is parsed as a JSON array of rows. Each row's name is mapped to the target flow's
	 * node RDN; rows whose name has no match are skipped. A failure on one row is collected and
	 * all are thrown together after every file.
	 */
	public void importEFlowHistory(ProgressControllerFEIntf prog, String flowRDN, String dstFolder) throws Exception {
		File folder = new File(dstFolder);
		if(folder.exists() && folder.isDirectory()) {
			EFlowMo flow = (EFlowMo) EFlowMgr.getInstance().getMo(flowRDN);
			if(flow == null)
				throw new McException(SrvRes.getString("Flow doesn't exist or was deleted"));
			try {
				MultipleException mExp = new MultipleException(SrvRes.getString("Failed to import some node history"));
				Map<String, String> mapName = EFlowMgr.getInstance().queryAllNodeName2Rdn(flowRDN);
				File[] files = folder.listFiles();
				int pos = 0;
				for(File fl : files) {
					if(!fl.isDirectory() && !ToolUtilities.isStringEqual(fl.getName(), "HistoryNode.catalog", true) &&
					ToolUtilities.isStringEqual(ToolUtilities.getExtOfFile(fl.getName()), "his", true)){ // history file
						ProgressCtrlUtil.assertCancel(prog);
						// pos counts only .his files while the divisor is the full listing. For 3
						// history files plus the catalog, progress shows 0, 25 and 50.
						ProgressCtrlUtil.sendProcess(prog, pos++ * 100/files.length, "Import history file : " + fl.getName(), true);
						String txt = ToolUtilities.readFile(fl.getAbsolutePath(), "UTF-8");
						JSONArray jArr = JSONArray.fromObject(txt);
						Iterator<JSONObject> it = jArr.iterator();
						while(it.hasNext()) {
							ProgressCtrlUtil.assertCancel(prog);
							JSONObject jO = it.next();
							HistoryRow row = HistoryRow.fromJson(jO);
							String realRdn = mapName.get(row.getRdn());
							if(!ToolUtilities.isStringEmpty(realRdn)) {
								row.setRdn(realRdn);
								try{
									EFlowMgr.getInstance().importHistoryStatus(flow, row);
								} catch(Throwable exp) {
									mExp.addException(exp);
								}
							}
						}
					}
				}
				if(mExp.hasChildException()) {
					throw mExp;
				}
				
			} finally {
				ProgressCtrlUtil.sendFinishProcess(prog);
			}
			
		} else {
			throw new IOException("This is a invalid folder : " + dstFolder);
		}
	}

	/**
	 * Saves the bytes as a temp zip, unpacks it into its own temp folder, and imports into the
	 * flow within the 10–100 slice. Both temp paths are deleted in the finally block, with
	 * deletion errors only logged.
	 */
	public void importEFlowHistoryZip(ProgressControllerFEIntf prog, String flowRdn, byte[] zipFileByte) throws Exception {
		String tmpFile = "temp/ImportHisTempFile_" + ToolUtilities.allockUUID() + ".zip";
		String tmpFolder = "temp/ImportHisTempFolder_" + ToolUtilities.allockUUID() + "/";
		ToolUtilities.saveFile(tmpFile, zipFileByte, false);
		try{
			ProgressCtrlUtil.assertCancel(prog);
			ProgressCtrlUtil.sendProcess(prog, 2, "Unzip file ... ", true);
			ZipUtils.unzip(tmpFile, tmpFolder);
			ProgressCtrlUtil.assertCancel(prog);
			ProgressCtrlUtil.sendProcess(prog, 10, "Import history status ... ", true);
			importEFlowHistory(new ChildProgress(10, 100, prog), flowRdn, tmpFolder);
		} finally {
			try{
				ToolUtilities.deleteFileFolder(tmpFile);
			} catch(Throwable err) {
				ToolUtilities.error(this.LOG, err);
			}
			try{
				ToolUtilities.deleteFileFolder(tmpFolder);
			} catch(Throwable err) {
				ToolUtilities.error(this.LOG, err);
			}
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}

}
