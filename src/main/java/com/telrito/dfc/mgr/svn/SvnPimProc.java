/*
 * Maps PIM models to one XML file each under the SVN_SUBFODLER_PIM folder, named from the model
 * RDN, and keeps each PIM's folder under SVN_SUBFODLER_PSM in step with it. Export lists every
 * model of the com.telrito.dfc.mda package below the PIM root and writes each one through
 * dumpOneObject on one shared connection. Restore reads a file back into a model, and getExistData
 * matches it to a stored PIM by name. When a PIM file is deleted or moved aside, or the PIM itself
 * is deleted, the matching PSM folder is deleted or renamed through the same SVN client.
 */
package com.telrito.dfc.mgr.svn;

import com.common.svn.tools.SVNClient;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * PIM 命名不会重复， 不需要加编号了，直接用RDN
 *
 */
public class SvnPimProc extends BasicSvnProc
{

	/**
	 * 处理删除文件
	 * 
	 * @param svn 待处理的svn库
	 * @param sFile 待删除文件路径
	 */
	public void adjustDeleteFile( SVNClient svn, String sFile, Object xmlObject ) throws Exception
	{
		super.adjustDeleteFile( svn, sFile, xmlObject );
		// The base handling runs first, then the PIM RDN is rebuilt from the file name without its
		// extension, so the PSM folder found is the one named after the deleted file.
		String orgPimRdn = file2rdn( ToolUtilities.getFileNameWithoutExt( new File( sFile ).getName() ) );

		// 如果是删除 ，就删除PSM文件夹
		File psmFolder = new File( getPsmsPath( orgPimRdn ) );
		if ( psmFolder.exists() ) {
			svn.delete( psmFolder );
		}
	}

	public void adjustMoveFile2Tmp( SVNClient svn, String sFile, Object xmlObject, ManagedData existObject )
			throws Exception
	{
		super.adjustMoveFile2Tmp( svn, sFile, xmlObject, existObject );

		String orgPimRDN = getRDNFromFilePath( sFile );
		File orgPsmFolder = new File( getPsmsPath( orgPimRDN ) );
		if ( !orgPsmFolder.exists() ) {
			return;
		}
		// The PSM folder is renamed with the same combined RDN the PIM file gets, so PSM files
		// stay under their PIM; with no PSM folder there is nothing to move.
		String sCmbRDN = this.combineRdn( orgPimRDN, existObject.getRDN() );
		File newPsmFolder = new File( getPsmsPath( sCmbRDN ) );
		svn.move( orgPsmFolder, newPsmFolder );
	}

	protected Object restoreDataFromFile( String sFile ) throws Exception
	{
		Element root = ToolUtilities.xmlString2Dom4j( new String( ToolUtilities.readFile( sFile ), "UTF-8" ) );
		// Only the Meta child element of the UTF-8 XML is turned into the model.
		root = root.element( "Meta" );
		return BackupUtil.ModelextFromElement( root, "UTF-8", "" );
	}

	protected ManagedData getExistData( Object xmlObject ) throws Exception
	{
		// A missing PIM gives null; a lookup error is thrown, since null makes adjustSvnRDN delete
		// the PIM file and its PSM folder.
		Model m = (Model) xmlObject;
		return SvnMgr.getIntf().getModelByPimName( m.getName() );
	}

	protected String getFolder()
	{
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath() + File.separator + "SVN_SUBFODLER_PIM";
	}

	protected String getFullPath( Object object )
	{
		ManagedData mo = (ManagedData) object;
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath() + File.separator + "SVN_SUBFODLER_PIM" + File.separator
				+ rdn2file( mo.getRDN() ) + ".xml";
	}

	protected String getRelPath( Object object )
	{
		ManagedData mo = (ManagedData) object;
		return "DRS_SVN_FILE" + File.separator + "SVN_SUBFODLER_PIM" + File.separator + rdn2file( mo.getRDN() )
				+ ".xml";
	}

	public String getRelPath( String modelRdn )
	{
		return "DRS_SVN_FILE" + File.separator + "SVN_SUBFODLER_PIM" + File.separator + rdn2file( modelRdn ) + ".xml";
	}

	/**
	 * Gives the same folder that SvnPsmProc.getFullPath puts a PIM's PSM files in.
	 */
	public static String getPsmsPath( String envRDN )
	{
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath() + File.separator + "SVN_SUBFODLER_PSM" + File.separator
				+ rdn2file( envRDN );
	}

	protected List<String> exportAllFiles( ProgressControllerFEIntf prog ) throws Exception
	{
		List<String> lstNew = new NullList<String>();
		MDMgrConn conn = new MDMgrConn();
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
				// The percent is taken before iPos is incremented, so with 3 models it reports 0,
				// 33 and 66.
				ProgressCtrlUtil.sendProcess(
						prog,
						( iPos * 100 ) / iCnt,
						SrvRes.getString( "Export PIM" ) + " : " + selModel.getName(),
						true );
				iPos++;
				lstNew.add( this.dumpOneObject( conn, selModel ) );
			}
		} finally {
			// The connection is closed and progress stopped here, also after the early return and
			// after a cancel.
			conn.close();
			ProgressCtrlUtil.sendStopProcess( prog );
		}
		return lstNew;
	}

	public String dumpOneObject( MDMgrConn conn, Object obj ) throws Exception
	{
		Model pim = (Model) obj;
		String dstFile = getFullPath( pim );
		// Read before the dump writes the file, so the path is returned only for a file that did
		// not exist yet, and null otherwise.
		boolean isCreate = !new File( dstFile ).exists();
		ToolUtilities.createFolder( ToolUtilities.getDirectory( dstFile ) );
		BackupUtil.dumpModeToString( conn, dstFile, pim, "UTF-8", true, false );
		return isCreate ? dstFile : null;
	}

	public void OnMoDeleted( MDMgrConn conn, SVNClient svn, ManagedData mo ) throws Exception
	{
		super.OnMoDeleted( conn, svn, mo );
		// 如果是删除 ，就删除PSM文件夹
		File psmFolder = new File( getPsmsPath( mo.getRDN() ) );
		if ( psmFolder.exists() ) {
			svn.delete( psmFolder );
		}
	}
}
