/*
 * Stores each environment variable as one XML file at SVN_SUBFODLER_ENV_VAR/<environment
 * RDN>/<variable RDN>.xml. Export walks every environment, gives each one a slice of the progress,
 * and writes each of its variables through dumpOneObject on one shared connection. Restore reads a
 * file back, keeps the environment name from the stored parent as a user property, and sets the
 * parent from the folder name. getExistData then finds the stored variable by environment name and
 * variable name.
 */
package com.telrito.dfc.mgr.svn;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.io.File;
import java.util.List;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

public class SvnVarProc extends BasicSvnProc
{

	protected Object restoreDataFromFile( String sFile ) throws Exception
	{
		List lstData = BackupUtil.restoreDatasFromString( MDUtil.getClassNameForMo( EnvVariable.class ), sFile, false );
		EnvVariable mo = (EnvVariable) lstData.get( 0 );
		// The environment name is taken from the PDN read from the file before setPDN below
		// replaces it, so the name is kept as ENV_NAME_PROPERTY.
		if ( !ToolUtilities.isStringEmpty( mo.getPDN() ) ) {
			String envName = EnvMO.getNameFromDistingualishID( mo.getPDN() );
			mo.setUserProperty( "ENV_NAME_PROPERTY", envName );
		}
		// 获取 所属父级目录对应的 RDN
		String envRDN = this.getRDNFromFilePath( new File( sFile ).getParentFile().getName() );
		// An empty result from getNewRdnFromCombine skips the file by returning null.
		envRDN = this.getNewRdnFromCombine( envRDN );
		if ( ToolUtilities.isStringEmpty( envRDN ) ) {
			return null;
		}
		mo.setPDN( envRDN );
		return mo;
	}

	protected ManagedData getExistData( Object xmlObject ) throws Exception
	{
		EnvVariable var = (EnvVariable) xmlObject;
		String pdn = var.getPDN();
		ManagedData envMo = SvnMgr.getIntf().getMo( pdn );
		// A variable whose environment is not found gives null before any variable lookup.
		if ( envMo == null ) {
			return null;
		}
		return SvnMgr.getIntf().getEnvVar( envMo.getName(), var.getName() );
	}

	protected String getFolder()
	{
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath() + File.separator + "SVN_SUBFODLER_ENV_VAR";
	}

	protected String getFullPath( Object object )
	{
		ManagedData mo = (ManagedData) object;
		String envRDN = DNParser.getRDN( mo.getPDN() );
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath() + File.separator + "SVN_SUBFODLER_ENV_VAR"
				+ File.separator
				+ rdn2file( envRDN ) + File.separator + rdn2file( mo.getRDN() ) + ".xml";
	}

	protected String getRelPath( Object object )
	{
		ManagedData mo = (ManagedData) object;
		String envRDN = DNParser.getRDN( mo.getPDN() );
		return "DRS_SVN_FILE" + File.separator + "SVN_SUBFODLER_ENV_VAR" + File.separator + rdn2file( envRDN )
				+ File.separator
				+ rdn2file( mo.getRDN() ) + ".xml";
	}

	protected List<String> exportAllFiles( ProgressControllerFEIntf prog ) throws Exception
	{
		List<String> lstNew = new NullList<String>();
		MDMgrConn conn = new MDMgrConn();
		try
		{
			List<EnvMO> lstEnv = SvnMgr.getIntf().getAllEnvMos();
			if ( ToolUtilities.isObjectEmpty( lstEnv ) ) {
				return lstNew;
			}
			int iPos = 0;
			int iCnt = lstEnv.size();
			for ( EnvMO env : lstEnv ) {
				ProgressCtrlUtil.assertCancel( prog );
				ProgressCtrlUtil.sendProcess(
						prog,
						( iPos * 100 ) / iCnt,
						SrvRes.getString( "Export ENV" ) + " : " + env.getName(),
						true );
				ChildProgress childProg = new ChildProgress( ( iPos * 100 ) / iCnt,
						( ( iPos + 1 ) * 100 ) / iCnt,
						prog );
				// iPos is advanced before the empty check, so an environment without variables
				// still uses up its progress slice.
				iPos++;
				List<EnvVariable> lstVars = SvnMgr.getIntf().getEnvVars( env );
				if ( ToolUtilities.isObjectEmpty( lstVars ) ) {
					continue;
				}
				int iVarCnt = lstVars.size();
				for ( int i = 0; i < iVarCnt; ++i ) {
					EnvVariable var = lstVars.get( i );
					// Cancel is checked for each variable, not just each environment; with 4
					// variables the child percents are 0, 25, 50 and 75.
					ProgressCtrlUtil.assertCancel( prog );
					ProgressCtrlUtil.sendProcess(
							childProg,
							( i * 100 ) / iVarCnt,
							SrvRes.getString( "Export ENV Variable" ) + " : " + var.getName(),
							true );
					lstNew.add( dumpOneObject( conn, var ) );
				}
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess( prog );
			conn.close();
		}
		return lstNew;
	}

	public String dumpOneObject( MDMgrConn conn, Object obj ) throws Exception
	{
		ManagedData mo = (ManagedData) obj;
		String dstFile = getFullPath( mo );
		// Checked before writing, so only a newly created file returns its path and an existing
		// one returns null.
		boolean isCreate = !new File( dstFile ).exists();
		ToolUtilities.createFolder( ToolUtilities.getDirectory( dstFile ) );
		BackupUtil.dumpDatasToFile( conn, dstFile, ToolUtilities.newArrayList( mo ), "UTF-8", true );
		return isCreate ? dstFile : null;
	}
}
