package com.telrito.dfc.mgr.importExport;

import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.JavaProjectMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;
import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import modeldef.com.telrito.dfc.javaDev.ResourceFileMo;

@SuppressWarnings("deprecation")
public class DataUtil
{


    public static void importWholeFlow(ProgressControllerFEIntf prog, File dstZipFile,dfcIntf intf,List<String> limitFlowType,boolean isImportStatus) throws Exception {
        // The folder name carries a fresh UUID, so concurrent imports never share or overwrite
        // each other's unpacked files. It is relative to the working directory.
        final File tmpFolder = new File("tmpImportFlow_" + ToolUtilities.allockUUID() + "/");
        ToolUtilities.createFolder(tmpFolder.getAbsolutePath());
        final String rootPath = tmpFolder.getAbsolutePath() + "/";
        try {
            ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Unzip file") + " ... ...", true);
            ZipUtils.unzip(dstZipFile.getAbsolutePath(), tmpFolder.getAbsolutePath());
            ProgressCtrlUtil.sendProcess(prog, 5, SrvRes.getString("Import flow definition") + " ... ...", true);
            final List<ManagedData> mos = intf.restoreDatasFromString(MDUtil.getClassNameForMo(DCoreRoot.class),ToolUtilities.readFile(rootPath + "flow.xml"), false);
            // A missing or empty flow definition ends the import with nothing written. The finally
            // block still removes the temp folder and stops the progress.
            if (mos == null || mos.size() < 1) return;
            DCoreRoot flow = (DCoreRoot) mos.get(0);
            // 检查是否是受限制的流程类型
            if(limitFlowType !=null && !limitFlowType.contains(flow.getFlowType())) {
            	throw new Exception(SrvRes.getString("Type of flow is unmatched"));
            }
            // The stored flow returned here replaces the parsed one, because the relation import
            // below needs its periodic value.
            flow = intf.importFlow(flow);
            if (ToolUtilities.isFileExist(rootPath + "flow_rel.xls")) {
                final List<File> lstFiles = new ArrayList<File>();
                lstFiles.add(new File(rootPath + "flow_rel.xls"));
                // Progress bands are 1 for unzip, 5 for the definition, 10-50 for relations, 50-60
                // for queues, 60-70 for priority and 70-99 for status. Each optional part that is
                // absent leaves its band unused.
                importDCoreRelation(new ChildProgress(10, 50, prog), flow.getPeriodic(), lstFiles, false, false, intf);
            }
            if (ToolUtilities.isFolderExist(rootPath + "queue_conf")) {
                final File folder = new File(rootPath + "queue_conf");
                final File[] childFiles = folder.listFiles();
                final List<File> xmlFiles = new ArrayList<File>();
                // listFiles returns null on an I/O error, so the loop is guarded.
                if (childFiles != null)
                    for (final File cf : childFiles)
                        if (ToolUtilities.isStringEqual("xml", ToolUtilities.getExtOfFile(cf.getAbsolutePath()), true))
                            xmlFiles.add(cf);
                // Only files with an "xml" extension, in any case, are passed on. An empty
                // selection skips the queue import entirely.
                if (!ToolUtilities.isObjectEmpty(xmlFiles))
                    importDCoreQueues(new ChildProgress(50, 60, prog), xmlFiles, false, intf);
            }
            if (ToolUtilities.isFileExist(rootPath + "priority.json")) {
                importFlowPriority(new ChildProgress(60, 70, prog), new File(rootPath + "priority.json"), null, intf);
            }
            // Flow status is only imported when the caller asks for it and the archive contains
            // it. The server reports its own progress, which is polled into the 70-99 band.
            if (isImportStatus &&ToolUtilities.isFileExist(rootPath + "core_status.xml")) {
            	final SrvProgressIntf srvProg=intf.importOneFlowStatus(null, ToolUtilities.readFile(rootPath + "core_status.xml"));
            	ProgressCtrlUtil.startPollingServerProgress(srvProg, new ChildProgress(70, 99, prog));
            }
        } finally {
            // Cleanup runs on success, on an early return and on an exception, so no unpacked
            // files are left behind.
            ToolUtilities.deleteFileFolder(tmpFolder);
            ProgressCtrlUtil.sendStopProcess(prog);
        }
    }


    public static void exportJavaProjects(ProgressControllerFEIntf prog, File selFolder) throws RemoteException, Exception {
        final String sEncode = "UTF-8";
        final List<JavaProjectMo> lstProj = dfcImpl.getInstance().getAllJavaProjects();
        if (ToolUtilities.isObjectEmpty(lstProj)) return;
        final MDMgrConn moMgr = new MDMgrConn();
        try {
            final int iCnt = lstProj.size();
            for (int i = 0; i < iCnt; i++) {
                final JavaProjectMo pj = lstProj.get(i);
                // Read-only projects are skipped, but their progress slice is still counted, so
                // the bar jumps past them.
                if (!pj.isReadOnly()) {
                    ProgressCtrlUtil.assertCancel(prog);
                    // Each project gets an equal integer slice of 0-100. For example, with iCnt=3
                    // and i=1 the slice is 33..66.
                    final ChildProgress childProg = new ChildProgress((i * 100 / iCnt), (((i + 1) * 100) / iCnt), prog);
                    exportOneJavaProject(childProg, pj, selFolder);
                }
            }
        } finally {
            moMgr.close();
        }
    }

    public static void exportOneJavaProject(ProgressControllerFEIntf prog, JavaProjectMo pj, File dstFolder) throws Exception {
        final MDMgrConn moMgr = new MDMgrConn();
        try {
            ProgressCtrlUtil.sendProcess(prog, 0, "Export Project : " + pj.getName(), true);
            File dstPjFile = new File(dstFolder, "Project.telrito");
            // An empty file is written first, so the dump below starts on an empty target rather
            // than on an earlier export.
            ToolUtilities.saveFile(dstPjFile.getAbsolutePath(), "", "UTF-8", false);
            BackupUtil.dumpDatasToFile(moMgr, dstPjFile.getAbsolutePath(), ToolUtilities.newArrayList(pj), "UTF-8", true);
            final List<String> lstDep = JavaProjectMgr.getInstance().getDependProjects(pj);
            String sDepFileCxt = "";
            // Dependencies are stored by project name, one per line, because the import resolves
            // them by name. With no dependencies no file is written.
            for (final String depRdn : lstDep) {
                final String depName = moMgr.getMO(depRdn).getName();
                sDepFileCxt += depName + "\n";
            }
            if (!ToolUtilities.isStringEmpty(sDepFileCxt)) {
                File dstDepFile = new File(dstFolder, "ProjectDepend.telrito");
                ToolUtilities.saveFile(dstDepFile.getAbsolutePath(), sDepFileCxt, "UTF-8", false);
            }
            // 写入所有的Java源文件和资源文件
            final Map<String, JavaFolderMo> srcFolders = JavaProjectMgr.getInstance().getAllFoldersMap(pj.getRDN());
            // This raw list mixes JavaCode and ResourceFileMo entries. Any other type is skipped
            // in the loop.
            final List lstCodeRes = JavaProjectMgr.getInstance().getAllCode(pj.getRDN());
            lstCodeRes.addAll(JavaProjectMgr.getInstance().getAllResFiles(pj.getRDN()));
            for (int i = 0; i < lstCodeRes.size(); i++) {
                ProgressCtrlUtil.assertCancel(prog);
                final Object obj = lstCodeRes.get(i);
                if (obj instanceof JavaCode) {
                    final JavaCode code = (JavaCode) obj;
                    // Code and resources share 0-79 percent, and jars take 80-99. For example,
                    // with 10 entries, entry 5 reports 40.
                    ProgressCtrlUtil.sendProcess(prog, (80 * i / lstCodeRes.size()), "Export Java Code : " + code.getFilePath(), true);
                    final JavaFolderMo folder = srcFolders.get(code.getFolder());
                    // The layout is src/<folder name>/<path>.java, which matches the import, where
                    // each directory under src becomes a folder. A code entry without a known
                    // folder lands directly under src.
                    final String dstPath = dstFolder.getAbsolutePath() + "/" + "src" + "/" + (folder == null ? "" : folder.getName() + "/") + code.getFilePath() + ".java";
                    // The source is written in its own stored encoding.
                    ToolUtilities.saveFile(dstPath, code.getCodeS().getBytes(code.getEncoding()), false);
                }else if (obj instanceof ResourceFileMo) {
                    final ResourceFileMo resFile = (ResourceFileMo) obj;
                    ProgressCtrlUtil.sendProcess(prog, (80 * i / lstCodeRes.size()), "Export Resource File : " + resFile.getFilePath(), true);
                    final JavaFolderMo folder = srcFolders.get(resFile.getFolder());
                    final String dstPath = dstFolder.getAbsolutePath() + "/" + "src" + "/" + (folder == null ? "" : folder.getName() + "/") + resFile.getFilePath();
                    ByteArray b = resFile.getFile(moMgr);
                    // A resource without content is skipped and no file is created.
                    if(b!=null) ToolUtilities.saveFile(dstPath, b.getBytes(), false);
                } 
            }
            // 写入所有的Jar包
            final List<JarFileMo> lstJars = JavaProjectMgr.getInstance().getJarFiles(pj.getRDN());
            for (int i = 0; i < lstJars.size(); i++) {
                final JarFileMo jarMo = lstJars.get(i);
                ProgressCtrlUtil.assertCancel(prog);
                ProgressCtrlUtil.sendProcess(prog, (80 + 20 * i / lstJars.size()), "Export Jar File : " + jarMo.getName(), true);
                final String dstPath = dstFolder.getAbsolutePath() + "/" + "lib" + "/" + jarMo.getName();
                ByteArray b = jarMo.getJarFile(moMgr);
                if(b!=null) ToolUtilities.saveFile(dstPath, b.getBytes(), false);
            }
        } finally {
            moMgr.close();
        }
    }

    @SuppressWarnings("deprecation")
    public static JavaProjectMo importOneJavaProject(ProgressControllerFEIntf prog, File projectFile, dfcIntf dfcIntf) throws Exception {
        String sEncode = "UTF-8";
        // Only the first restored object is used as the project definition.
        final List<ManagedData> lstMos = dfcIntf.restoreDatasFromString(MDUtil.getClassNameForMo(JavaProjectMo.class), ToolUtilities.readFile(projectFile.getAbsolutePath()), false);
        if (ToolUtilities.isObjectEmpty(lstMos)) throw new Exception("There is no valid project info in file");
        ProgressCtrlUtil.sendProcess(prog, 0, "Create Project", true);
        final JavaProjectMo xmlMo = (JavaProjectMo) lstMos.get(0);
        JavaProjectMo pjMo = dfcIntf.getJavaProjectByName(xmlMo.getName());
        if (pjMo == null) {
            pjMo = dfcIntf.createJavaProject(xmlMo);
        } else {
            // The existing ID and PDN are copied over, so the update replaces the project with the
            // same name instead of creating a second one.
            xmlMo.setID(pjMo.getID());
            xmlMo.setPDN(pjMo.getPDN());
            pjMo = dfcIntf.updateJavaProject(xmlMo);
        }
        // 获取所有的依赖工程名称
        final File fileDep = new File(projectFile.getParentFile().getAbsolutePath(), "ProjectDepend.telrito");
        if (fileDep.exists() && fileDep.canRead()) {
            final String fileCxt = ToolUtilities.readFile(fileDep.getAbsolutePath(), sEncode);
            // The file is split on "\n", matching the one-name-per-line format written on export.
            final List<String> lstDepName = ToolUtilities.getSplitedString(fileCxt, "\n", true);
            if (!ToolUtilities.isObjectEmpty(lstDepName)) dfcIntf.importDepend_ByName(pjMo, lstDepName);
        }
        // 获取所有的Java代码
        final ChildProgress progCode = new ChildProgress(1, 80, prog);
        final File srcRootFolder = new File(projectFile.getParentFile(), "src/");
        if (srcRootFolder.exists()) {
            final File[] srcFolders = srcRootFolder.listFiles();
            if (srcFolders != null)
                for (int i = 0; i < srcFolders.length; i++) {
                    final File srcFolder = srcFolders[i];
                    ProgressCtrlUtil.assertCancel(prog);
                    // Each top-level entry under src gets an equal slice of the code band, whether
                    // or not it is a directory.
                    final ChildProgress folderProg = new ChildProgress(i * 100 / srcFolders.length, (i + 1) * 100 / srcFolders.length, progCode);
                    if (srcFolder.isDirectory()) {
                        // Each directory under src maps to a Java folder of the same name, which
                        // is reused if it already exists.
                        JavaFolderMo folder = dfcIntf.getJavaFolder(pjMo.getRDN(), srcFolder.getName());
                        if (folder == null) folder = dfcIntf.createJavaFolder(pjMo.getRDN(), srcFolder.getName());
                        final List<String> lstAllFiles = ToolUtilities.getAllChildFile(srcFolder);
                        if (lstAllFiles != null)
                            // 导入所有的源文件
                            for (int j = 0; j < lstAllFiles.size(); j++) {
                                ProgressCtrlUtil.assertCancel(prog);
                                final File fl = new File(lstAllFiles.get(j));
                                if (fl.isFile()) {
                                    ProgressCtrlUtil.sendProcess(folderProg, (j * 100 / lstAllFiles.size()), "Import file : " + fl.getName(), true);
                                    try {
                                        // package-info files are skipped. Packages are derived
                                        // relative to the top-level folder, not to src.
                                        if (!ToolUtilities.isPackageInfoFile(fl.getName())) importJavaSrcFile(fl, srcFolder, folder);
                                    } catch (final Throwable err) {
                                        // The first failing file aborts the whole import, wrapped
                                        // with its path. Files imported before it stay imported.
                                        throw new Exception("Failed to import file : " + fl.getAbsolutePath(), err);
                                    }
                                }
                            }
                    }
                }
        }
        // 获取所有的Jar包
        final ChildProgress progJar = new ChildProgress(81, 100, prog);
        final File libRootFolder = new File(projectFile.getParentFile(), "lib/");
        // A missing lib folder must yield null or an empty list here, which the loop guards
        // against.
        final List<String> lstLibs = ToolUtilities.getAllChildFile(libRootFolder);
        if (lstLibs != null)
            for (int i = 0; i < lstLibs.size(); i++) {
                final File fl = new File(lstLibs.get(i));
                ProgressCtrlUtil.assertCancel(prog);
                ProgressCtrlUtil.sendProcess(progJar, (i * 100 / lstLibs.size()), "Import jar : " + fl.getName(), true);
                if (fl.isFile() && fl.canRead()) {
                    try {
                        final String sExt = ToolUtilities.getExtOfFile(fl.getName());
                        // Only .jar and .zip files, in any case, are imported. Other files are
                        // skipped without error.
                        if (ToolUtilities.isStringEqual(sExt, "jar", true) || ToolUtilities.isStringEqual(sExt, "zip", true)) {
                            final byte[] bts = ToolUtilities.readFile(fl.getAbsolutePath());
                            final JarFileMo jarMo = new JarFileMo();
                            jarMo.setJarFile(fl.getName(), bts);
                            jarMo.setPDN(pjMo.getRDN());
                            final JarFileMo existFile = dfcutil.getDfcIntf().getJarFile(pjMo.getRDN(), fl.getName());
                            // A jar with the same name is removed first, so the new content
                            // replaces it instead of adding a duplicate.
                            if (existFile != null) dfcutil.getDfcIntf().removeJarFile(existFile.getRDN());
                            dfcutil.getDfcIntf().addJarFile(jarMo);
                        }
                    } catch (final Throwable err) {
                        throw new Exception("Failed to import file : " + fl.getAbsolutePath(), err);
                    }
                }
            }
        return pjMo;
    }

    /**
     * This only parses the definition and returns the project name. Nothing is created or changed.
     */
    public static String previewImportOneJavaProject(ProgressControllerFEIntf prog, File projectFile, dfcIntf dfcIntf) throws Exception {
        final List<ManagedData> lstMos = dfcIntf.restoreDatasFromString(MDUtil.getClassNameForMo(JavaProjectMo.class), ToolUtilities.readFile(projectFile.getAbsolutePath()), false);
        if (ToolUtilities.isObjectEmpty(lstMos)) throw new Exception("There is no valid project info in file");
        ProgressCtrlUtil.sendProcess(prog, 0, "Create Project", true);
        final JavaProjectMo xmlMo = (JavaProjectMo) lstMos.get(0);
        return xmlMo.getName();
    }

    /**
     * @param impClasses 导入的类名称
     */
    public static void importJavaSrcFolder(File folder, File rootFolder, JavaFolderMo srcFolderMo, Set<String> impClasses) throws Exception {
        String s = folder.getAbsolutePath();
        final String sroot = rootFolder.getAbsolutePath();
        // A folder outside rootFolder yields nothing, because no package can be derived for it.
        if (!s.startsWith(sroot)) return;
        s = ToolUtilities.replaceAll(s, sroot, "");
        // The package is the path relative to the root. For example, root /p/src and folder
        // /p/src/com/x give "/com/x", which becomes ".com.x" and then "com.x".
        String sPkg = s.replace('/', '.').replace('\\', '.');
        if (sPkg.startsWith(".")) sPkg = sPkg.substring(1);
        final File[] files = folder.listFiles();
        if (files == null) return;
        // Files directly in this folder are imported under sPkg, and subdirectories recurse with
        // the same root.
        for (final File childFile : files) if (childFile.isFile()) {
            final String ext = ToolUtilities.getExtOfFile(childFile.getName());
            if (ToolUtilities.isStringEqual("java", ext, true)) {
                final JavaCode code = JavaCode.newInstance();
                code.setPDN(srcFolderMo.getPDN());
                code.setFolder(srcFolderMo.getRDN());
                code.setPackage(sPkg);
                // Source bytes are always decoded as UTF-8 here.
                code.setCode(new String(ToolUtilities.readFile(childFile.getAbsolutePath()), "UTF-8").toCharArray());
                code.setMainClass(ToolUtilities.getFileNameWithoutExt(childFile.getName()));
                dfcutil.getDfcIntf().importJavaCode(code);
                // impClasses is optional. When given, it collects the full class name of every
                // imported source.
                if (impClasses != null) impClasses.add(code.getFullClassName());
            } else {
                final ResourceFileMo resFile = new ResourceFileMo();
                resFile.setPDN(srcFolderMo.getPDN());
                resFile.setFolder(srcFolderMo.getRDN());
                resFile.setPackage(sPkg);
                resFile.setFile(childFile.getName(), ToolUtilities.readFile(childFile.getAbsolutePath()));
                dfcutil.getDfcIntf().importResFile(resFile);
            }
        } else if (childFile.isDirectory()) importJavaSrcFolder(childFile, rootFolder, srcFolderMo, impClasses);
    }

    public static Object importJavaSrcFile(File srcFile, File rootFolder, JavaFolderMo srcFolderMo) throws Exception {
        // Returns null for a non-file or for a file outside rootFolder. Otherwise it returns the
        // JavaCode or ResourceFileMo that was imported.
        if (!srcFile.isFile()) return null;
        String s = srcFile.getParentFile().getAbsolutePath();
        final String sroot = rootFolder.getAbsolutePath();
        if (!s.startsWith(sroot)) return null;
        s = ToolUtilities.replaceAll(s, sroot, "");
        String sPkg = s.replace('/', '.').replace('\\', '.');
        if (sPkg.startsWith(".")) sPkg = sPkg.substring(1);
        final String ext = ToolUtilities.getExtOfFile(srcFile.getName());
        if (ToolUtilities.isStringEqual("java", ext, true)) {
            final JavaCode code = JavaCode.newInstance();
            code.setPDN(srcFolderMo.getPDN());
            code.setFolder(srcFolderMo.getRDN());
            code.setPackage(sPkg);
            code.setCode(new String(ToolUtilities.readFile(srcFile.getAbsolutePath()), "UTF-8").toCharArray());
            code.setMainClass(ToolUtilities.getFileNameWithoutExt(srcFile.getName()));
            dfcutil.getDfcIntf().importJavaCode(code);
            return code;
        } else {
            final ResourceFileMo resFile = new ResourceFileMo();
            resFile.setPDN(srcFolderMo.getPDN());
            resFile.setFolder(srcFolderMo.getRDN());
            resFile.setPackage(sPkg);
            resFile.setFile(srcFile.getName(), ToolUtilities.readFile(srcFile.getAbsolutePath()));
            dfcutil.getDfcIntf().importResFile(resFile);
            return resFile;
        }
    }

    public static void exportAllPlugin(File dstFolder,dfcIntf intf) throws Exception {
        final List<JPluginMo> lstPlugs = intf.getAllPlugin();
        if (ToolUtilities.isObjectEmpty(lstPlugs)) return;
        final String encoding = "UTF-8";
        for (final JPluginMo plug : lstPlugs) {
            String sFolder = plug.getName();
            // A plugin name that is not a valid file name falls back to its RDN with '=' replaced
            // by '_'.
            if (!ToolUtilities.isValidFileName(sFolder)) sFolder = plug.getRDN().replace('=', '_');
            final String sXml = intf.dumpDatasToString(ToolUtilities.newArrayList(plug), "UTF-8", true);
            ToolUtilities.saveFile(dstFolder.getAbsolutePath() + "/" + sFolder + "/" + "PluginManagedData.telrito", sXml, "UTF-8", false);
            final List<JarFileMo> lstJars = intf.getPluginJarFiles(plug.getRDN());
            for (final JarFileMo jar : lstJars) {
                AttachObject att = intf.getMoAttachObject(jar.getRDN(), "jarFile");
                // Only jars with a real attachment are written. The others are skipped silently.
                if (att != null && att.hasRealAttach()) ToolUtilities.saveFile(dstFolder.getAbsolutePath() + "/" + sFolder + "/" + jar.getName(), att.getAttach().getBytes(), false);
            }
        }
    }

    public static void importPlugin(File pluginFile,dfcIntf intf) throws Exception, UnsupportedEncodingException, McException, IOException {
        final List lstData = intf.restoreDatasFromString(MDUtil.getClassNameForMo(JPluginMo.class), ToolUtilities.readFile(pluginFile.getAbsolutePath()),false);
        if (ToolUtilities.isObjectEmpty(lstData)) return;
        final JPluginMo xmlPlugin = (JPluginMo) lstData.get(0);
        JPluginMo plugMo = intf.getPluginByName(xmlPlugin.getName());
        // An existing plugin with the same name is kept as it is, and only its jars are imported.
        // The definition in the file is applied only when a new plugin is created.
        if(plugMo==null) {
        	plugMo = xmlPlugin;
        	plugMo.setPDN(intf.getPluginRoot().getRDN());
        	plugMo = intf.createPlugin(plugMo);
        }
        // Every file under the definition's folder, including subfolders, is offered as a jar. The
        // definition file itself is excluded, and importJar2Plugin ignores anything that is not a
        // jar or zip.
        final List<String> lstAllFiles = ToolUtilities.getAllChildFile(pluginFile.getParentFile());
        for (String sfile : lstAllFiles) {
            final File file = new File(sfile);
            if (file.equals(pluginFile)) continue;
            importJar2Plugin(plugMo, file);
        }
    }

    public static void importJar2Plugin(JPluginMo plugin, File file) throws Exception {
        if (file.isFile() && file.canRead()) {
            final String sExt = ToolUtilities.getExtOfFile(file.getName());
            if (ToolUtilities.isStringEqual(sExt, "jar", true) || ToolUtilities.isStringEqual(sExt, "zip", true)) {
                final byte[] bts = ToolUtilities.readFile(file.getAbsolutePath());
                final JarFileMo jarMo = new JarFileMo();
                jarMo.setJarFile(file.getName(), bts);
                jarMo.setPDN(plugin.getRDN());
                JarFileMo existJar = (JarFileMo) dfcutil.getDfcIntf().getMoByName(MDUtil.getClassNameForMo(JarFileMo.class), plugin.getRDN(), file.getName());
                // A jar with the same name under the plugin is deleted first, so the import
                // replaces it.
                if (existJar != null) dfcutil.getDfcIntf().deleteMo(existJar.getRDN());
                dfcutil.getDfcIntf().addPluginJarFile(jarMo);
            }
        }
    }

}
