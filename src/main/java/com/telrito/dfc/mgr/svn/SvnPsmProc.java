/*
 * Keeps each PSM record (read as a PIMBase) as one XML file at SVN_SUBFODLER_PSM/<PIM RDN>/<number
 * folder>/<PSM RDN>.xml, where the number folder groups PSM IDs in blocks of 10000. Export walks
 * every model of the com.telrito.dfc.mda package, pages through each model's PSM records 100 at a
 * time, and writes each one through dumpOneObject, with progress nested per model. Restore reads a
 * file back, takes the ID from the file name and the owning PIM from the grandparent folder name,
 * and getExistData then finds the stored PSM by its GUID. When an RDN changes, isFilePathChanged
 * and adjustMoveFile2Tmp also account for the number folder.
 */
package com.telrito.dfc.mgr.svn;

import com.common.svn.tools.SVNClient;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.model.mgr.SubVersionTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.dom4j.DocumentException;

/**
 * 
 * PIMBASE 通过其GUID唯一跟踪。
 * 
 * 分文件夹设计 ： 第一级目录保存PIM的RDN， 第二级目录依照PSM 的RDN 的编号部分每 10000 个分组
 *
 */
public class SvnPsmProc extends BasicSvnProc
{

	public ManagedData restoreDataFromFile( String sFile, ModelExt model ) throws FileNotFoundException,
			DocumentException, McException
	{
		Map<String, ModelExt> mapModel = new TreeMap<>();
		mapModel.put( model.getCurrentClassName(), model );
		// The restore context holds only the given model, keyed by its class name, and only the
		// first restored record is returned; an empty result gives null.
		SubVersionTools.SubVersionContext vc = new SubVersionTools.SubVersionContext( mapModel );
		List lst = SubVersionTools.restoreDatasFromFile(
				vc,
				model.getCurrentClassName(),
				new File( sFile ),
				"UTF-8",
				false );
		if ( ToolUtilities.isObjectEmpty( lst ) ) {
			return null;
		}
		return (ManagedData) lst.get( 0 );
	}

	@Override
	protected Object restoreDataFromFile( String sFile ) throws Exception
	{
		List lstData = BackupUtil.restoreDatasFromString( MDUtil.getClassNameForMo( PIMBase.class ), sFile, false );
		MDBase mo = (MDBase) lstData.get( 0 );
		String orgRdn = this.getRDNFromFilePath( sFile );
		// Only the file's first record is used, and its ID is overwritten with the one in the
		// file-name RDN.
		mo.setID( DNParser.getID( orgRdn ) );
		// The parent of the file is the number folder, so the grandparent is the PIM folder; an
		// empty result from getNewRdnFromCombine makes this return null instead of a record.
		String pimRDN = this.getRDNFromFilePath( new File( sFile ).getParentFile().getParentFile().getName() );
		pimRDN = this.getNewRdnFromCombine( pimRDN );

		if ( ToolUtilities.isStringEmpty( pimRDN ) ) {
			return null;
		}
		mo.setModel( pimRDN );
		return mo;
	}

	@Override
	protected ManagedData getExistData( Object xmlObject ) throws Exception
	{
		MDBase xmlPsm = (MDBase) xmlObject;
		xmlPsm.getModelRDN();
		// PSMs are matched by GUID rather than RDN, so a record whose RDN differs from its file
		// name still finds its stored object.
		String guid = PIMBase.getGUID( xmlPsm );
		return SvnMgr.getIntf().getPSMByGUID( guid );
	}

	/**
	 * PSM 文件夹改变
	 */
	@Override
	public void adjustMoveFile2Tmp( SVNClient svn, String sFile, Object xmlObject, ManagedData existObject )
			throws Exception
	{

		File numFolder = new File( sFile ).getParentFile();
		File psmFolder = numFolder.getParentFile();

		// 先计算出 新旧文件名
		String orgRDN = getRDNFromFilePath( sFile );
		// The new file name combines the old and the existing RDN, while the number folder follows
		// the existing RDN alone.
		String newFileName = rdn2file( combineRdn( orgRDN, existObject.getRDN() ) ) + ".xml";

		// 计算出 新文件夹名称
		String newNumFolderName = getNumberFoder( existObject.getRDN() );
		File newPFolder = new File( psmFolder, newNumFolderName );
		if ( !newPFolder.exists() ) {
			// A missing target folder is first fetched from SVN with its parents, and it is
			// created and added only if it still doesn't exist, so a folder already in the
			// repository isn't added a second time.
			svn.updateFileIncludeParent_WithoutError( newPFolder );
		}
		if ( !newPFolder.exists() ) {
			ToolUtilities.createFolder( newPFolder.getAbsolutePath() );
			svn.addFile( new File[] { newPFolder } );
		}
		File newFile = new File( newPFolder, newFileName );
		svn.move( new File( sFile ), newFile );
	}

	public boolean isFilePathChanged( String sSvnFile, Object xmlObject, ManagedData existObject )
	{
		if ( super.isFilePathChanged( sSvnFile, xmlObject, existObject ) ) {
			return true;
		}
		// Also true when only the number block differs: an ID of 9999 sits in folder 10000, but an
		// ID of 10000 belongs in 20000.
		String orgNumFolder = new File( sSvnFile ).getParentFile().getName();
		String newNumFolder = getNumberFoder( existObject.getRDN() );
		return !ToolUtilities.isStringEqual( orgNumFolder, newNumFolder );
	}

	protected String getFolder()
	{
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath() + File.separator + "SVN_SUBFODLER_PSM";
	}

	protected String getFullPath( Object object )
	{
		MDBase mo = (MDBase) object;
		String pimRdn = DNParser.getRDN( mo.getModelRDN() );
		return getFolder() + File.separator + rdn2file( pimRdn ) + File.separator + getNumberFoder( mo.getRDN() )
				+ File.separator + rdn2file( mo.getRDN() ) + ".xml";
	}

	public String getNumberFoder( String rdn )
	{
		final int level = 10000;
		long id = DNParser.getID( rdn );
		// Rounds the ID down to a multiple of level and adds one level, giving the block's upper
		// bound: ID 12345 gives 10000 + 10000 = 20000, ID 0 gives 10000, and ID 10000 gives 20000.
		long nextFolderId = ( ( id / level ) * level ) + level;
		return nextFolderId + "";
	}

	protected String getRelPath( Object object )
	{
		MDBase mo = (MDBase) object;
		String pimRdn = DNParser.getRDN( mo.getModelRDN() );
		return "DRS_SVN_FILE" + File.separator + "SVN_SUBFODLER_PSM" + File.separator + rdn2file( pimRdn )
				+ File.separator
				+ getNumberFoder( mo.getRDN() )
				+ File.separator + rdn2file( mo.getRDN() ) + ".xml";
	}

	public String getPimRelPath( Object object )
	{
		MDBase mo = (MDBase) object;
		String pimRdn = DNParser.getRDN( mo.getModelRDN() );
		// The relative path of the owning PIM's file, built from the PIM RDN inside the PSM's
		// model RDN.
		return new SvnPimProc().getRelPath( pimRdn );
	}

	/**
	 * PSM 的都放到 PSM/ PIM RDN 文件夹下
	 */
	protected List<String> exportAllFiles( ProgressControllerFEIntf prog ) throws Exception
	{
		List<String> lstNew = new NullList<String>();
		try
		{
			Map<String, Model> mapModels = SvnMgr.getIntf().getAllModelsOfPackage(
					"com.telrito.dfc.mda",
					SvnMgr.getIntf().getPIMRoot().getModelRDN() );

			if ( ToolUtilities.isMapEmpty( mapModels ) ) {
				return lstNew;
			}
			int iPos = 0;
			int iCnt = mapModels.size();
			for ( Model selModel : mapModels.values() ) {
				ProgressCtrlUtil.assertCancel( prog );
				ProgressCtrlUtil.sendProcess(
						prog,
						( iPos * 100 ) / iCnt,
						SrvRes.getString( "Export PSM of " ) + " : " + selModel.getName(),
						true );
				// Each model gets its own slice of the overall progress; with 4 models the second
				// runs from 25 to 50.
				ChildProgress childProg = new ChildProgress( ( iPos * 100 ) / iCnt,
						( ( iPos + 1 ) * 100 ) / iCnt,
						prog );
				iPos++;
				lstNew.addAll( dumpPsmOfPim( selModel, childProg ) );
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess( prog );
		}
		return lstNew;
	}

	public List<String> dumpPsmOfPim( Model pim, ProgressControllerFEIntf prog ) throws Exception
	{
		List<String> lstNew = new NullList<String>();
		int iFinished = 0;
		int iStart = 0;
		int count = 100;
		int totalCount = 0;
		MultiPageResult res = null;
		MDMgrConn conn = new MDMgrConn();
		try
		{
			do {
				// Pages of up to 100 start at iStart, which moves on by the size of each page; the
				// loop ends at the first page without data.
				res = SvnMgr.getIntf().getMoDataByModel( pim, null, null, iStart, count );
				if ( res.hasData() ) {
					// The total is taken once, from the first page with data, and serves as the
					// divisor for every later progress value.
					if ( totalCount <= 0 ) {
						totalCount = res.getTotalCount();
					}
					List lstPsm = res.getListData();
					iStart += lstPsm.size();
					// 开始导出文件
					for ( int i = 0; i < lstPsm.size(); ++i ) {
						ManagedData mo = (ManagedData) lstPsm.get( i );
						String sGuid = PIMBase.getGUID( mo );

						lstNew.add( dumpOneObject( conn, mo ) );
						ProgressCtrlUtil.sendProcess( prog,
								( iFinished++ * 100 ) / totalCount,
								"Export PSM : " + sGuid,
								true );
					}
				}
			} while ( res != null && res.hasData() );
			return lstNew;
		} finally {
			conn.close();
		}
	}

	public String dumpOneObject( MDMgrConn conn, Object obj ) throws Exception
	{
		ManagedData mo = (ManagedData) obj;
		String dstFile = getFullPath( mo );
		// Checked before writing, so only a newly created file returns its path and the others
		// return null.
		boolean isCreate = !new File( dstFile ).exists();
		ToolUtilities.createFolder( ToolUtilities.getDirectory( dstFile ) );
		BackupUtil.dumpDatasToFile( conn, dstFile, ToolUtilities.newArrayList( mo ), "UTF-8", true );
		return isCreate ? dstFile : null;
	}
}
