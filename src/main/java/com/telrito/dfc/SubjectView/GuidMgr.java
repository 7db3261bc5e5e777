/*
 * Looks up persisted objects by GUID across the unversioned PSM store, the versioned SV models and
 * the SV PSM model. queryMoByGuid returns an unversioned match on the left and the first versioned
 * match on the right. checkDuplicateGuid_SvPSM uses that pair to reject a GUID already held by
 * another object. getSvPsmByGuid limits the versioned search to one subject folder. searchMoByGuid
 * runs a wildcard match over the selected model sets and orders the rows for display. Each lookup
 * opens its own MoTransaction and closes it in a finally block.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.MoTransaction;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class GuidMgr
{
	private static GuidMgr _instance = null;

	public synchronized static GuidMgr getInstance()
	{
		if (_instance == null)
		{
			_instance = new GuidMgr();
		}
		return _instance;
	}

	protected GuidMgr()
	{
	}

	/**
	 * 根据GUID，获得持久层中对应的MO
	 * 
	 * @param sGUID GUID
	 * @return left:不受版本控制的MO ;right:受版本控制的MO;
	 * @throws Exception
	 */
	public Pair<ManagedData, ManagedData> queryMoByGuid(String sGUID) throws Exception
	{
		Pair<ManagedData, ManagedData> pairReturn = new Pair<ManagedData, ManagedData>();
		ManagedData psm = mdaMgr.getInstance().getPSMByGUID(sGUID);//查询指定的GUID实体
		if (psm != null)
		{
			pairReturn.left = psm;
		}
		List<Model> svModels = CheckoutMgr.getInstance().getAllSvModel(true);
		// The SV PSM model is appended, so it is searched after all the SV models.
		svModels.add(SvModelMgr.getInstance().getSVPsmModel());
		MoTransaction trans = MoTransaction.newTransaction();
		try
		{
			for (Model svModel : svModels)
			{
				String sClassName = trans.getFullClassNameByModel(svModel);
				NameValuePair<String> nv = new NameValuePair<>("guid", sGUID);
				List<ManagedData> lstMo = trans.getMoMgr().getMOList(sClassName, nv);
				// Models are tried in list order and the first non-empty result wins; later models
				// are not queried.
				if (!ToolUtilities.isObjectEmpty(lstMo))//取第一个匹配的受版本控制MO
				{
					pairReturn.right = lstMo.get(0);
					break;
				}
			}
		}
		finally
		{
			trans.close();
		}
		return pairReturn;
	}

	/**
	 * Counts getSvPsmByGuid calls for the debug trace.
	 */
	static long iCallTimes = 0;

	/**
	 * 获得指定Subject目录下，具有指定的GUID属性的SV依赖PSM实体
	 * 
	 * @param subjectRDN
	 * @param sGUID
	 * @return
	 * @throws Exception
	 */
	public ManagedData getSvPsmByGuid(String subjectRDN, String sGUID) throws Exception
	{
		long lStart = System.currentTimeMillis();
		List<Model> svModels = CheckoutMgr.getInstance().getAllSvModel(true);
		svModels.add(SvModelMgr.getInstance().getSVPsmModel());
		MoTransaction trans = MoTransaction.newTransaction();
		printDebug((++iCallTimes) + " = ");
		try
		{
			String fullSubjectDN = trans.getDN(subjectRDN);
			NameValuePair<String> nv1 = new NameValuePair<>("PDN", fullSubjectDN);
			NameValuePair<String> nv2 = new NameValuePair<>("guid", sGUID);
			// Both conditions must hold: PDN equal to the subject's full DN and guid equal to
			// sGUID, so only direct children of the subject match.
			NameValuePair nvAnd = (NameValuePair) MDUtil.newAndNv(nv1, nv2);
			for (Model svModel : svModels)//对所有SV模板进行逐个查找
			{
				String sClassName = trans.getFullClassNameByModel(svModel);
				List<String> lstRdn = trans.getMoMgr().getDNList(sClassName, nvAnd);
				printDebug(System.currentTimeMillis() - lStart + " ms(" + svModel.getName() + "), ");
				if (ToolUtilities.isObjectEmpty(lstRdn))
				{
					continue;
				}
				else
				{
					// Returns the object for the first DN from the first model with any match; the
					// method returns null when no model matches. The finally block still closes
					// the transaction and emits the elapsed time.
					return trans.getMo(lstRdn.get(0));
				}
			}
			return null;
		}
		finally
		{
			trans.close();
			printDebugln(System.currentTimeMillis() - lStart + " ms");
		}
	}

	/**
	 * The body is empty, so the timing strings built by getSvPsmByGuid are discarded.
	 */
	public void printDebug(String s)
	{
	}

	public void printDebugln(String s)
	{
		printDebug(s + "\n");
	}

	/**
	 * 检查GUID重复,如果重复则抛出异常
	 * 
	 * @param mo
	 * @throws Exception
	 */
	public void checkDuplicateGuid_SvPSM(ManagedData mo) throws Exception
	{
		String sGUID = PIMBase.getGUID(mo);
		Pair<ManagedData, ManagedData> exist = GuidMgr.getInstance().queryMoByGuid(sGUID);
		ManagedData psm = exist.left;
		ManagedData svPsm = exist.right;
		// A PSM with this GUID is allowed only if it is the PSM that mo depends on, and a
		// versioned object only if it is mo itself. For example, if mo depends on PSM P and the
		// match is P, the first branch does not throw and the versioned match is checked next.
		if (psm != null && !psm.getRDN().equals(SVPSM.getDependPSM(mo)))
		{
			throw new Exception(SrvRes.getStringWithParam("GUID_DUPLICATE", sGUID));
		}
		else if (svPsm != null && !svPsm.getRDN().equals(mo.getRDN()))
		{
			throw new Exception(SrvRes.getStringWithParam("GUID_DUPLICATE", sGUID));
		}
	}

	/**
	 * 模糊搜索MO的GUID值,返回包含以下结果<br>
	 * <ol>
	 * <li>结果集中，前半部分为DFP、SvPSM和SvModel-PSM，每个SvPSM附带其所属SVSubject
	 * <li>结果集中，后半部分为PIM MO
	 * </ol>
	 * 
	 * @param sGUID
	 * @param sUser
	 * @return
	 * @throws Exception
	 */
	public List<GuidSearchResult> searchMoByGuid(String sGUID, String sUser) throws Exception
	{
		return searchMoByGuid(sGUID, sUser, true, true);
	}

	/**
	 * 模糊搜索MO的GUID值,返回包含以下结果<br>
	 * <ol>
	 * <li>结果集中，前半部分为DFP、SvPSM和SvModel-PSM，每个SvPSM附带其所属SVSubject
	 * <li>结果集中，后半部分为PIM MO
	 * </ol>
	 * 
	 * @param sGUID
	 * @param sUser
	 * @param normalBase 是否搜索不受版本控制的模型;
	 * @param svBase 是否包含受版本控制的实例模型,一般被签出;
	 * @return
	 * @throws Exception
	 */
	public List<GuidSearchResult> searchMoByGuid(String sGUID, String sUser, boolean normalBase, boolean svBase) throws Exception
	{
		// Turns user wildcards into LIKE wildcards and forces a substring match: "AB*12" becomes
		// "AB%12", then "%AB%12", then "%AB%12%"; plain "AB" becomes "%AB%".
		String sqlGUID = ToolUtilities.replaceAll(sGUID, "*", "%");
		if (!sqlGUID.startsWith("%"))
			sqlGUID = "%" + sqlGUID;
		if (!sqlGUID.endsWith("%"))
			sqlGUID = sqlGUID + "%";
		List<Model> allModels = new ArrayList<>();
		if (normalBase)
		{
			Map<String, Model> pims = mdaMgr.getInstance().getAllPIMs();
			if (!ToolUtilities.isObjectEmpty(pims))
			{
				allModels.addAll(pims.values());
			}
		}
		if (svBase)
		{
			List<Model> svModels = CheckoutMgr.getInstance().getAllSvModel(true);
			if (!ToolUtilities.isObjectEmpty(svModels))
			{
				allModels.addAll(svModels);
			}
		}
		// The DFP model is always searched, whatever the two flags say.
		allModels.add(mdaMgr.getInstance().getDfpatternModel());
		List<GuidSearchResult> lstSvMosReturn = new ArrayList<>();
		List<GuidSearchResult> lstMosReturn = new ArrayList<>();
		MoTransaction trans = MoTransaction.newTransaction();
		try
		{
			for (Model pim : allModels)
			{
				String sClassName = trans.getFullClassNameByModel(pim);
				LikeNameValuePair nv = new LikeNameValuePair("guid", sqlGUID, true);
				List<ManagedData> lstMo = trans.getMoMgr().getMOList(sClassName, (NameValuePair) nv);
				if (!ToolUtilities.isObjectEmpty(lstMo))
				{
					for (ManagedData mo : lstMo)
					{
						GuidSearchResult row = new GuidSearchResult(mo);
						row.setModelName(pim.getName());
						row.setModelLabel(pim.getLable());
						// The branches are tested in order, so an object that matches an earlier
						// branch never reaches a later one, and an object that matches none is
						// left out of the result.
						if (mo instanceof DFP)
						{
							row.setType(10);
							lstSvMosReturn.add(row);
						}
						else if (mo instanceof SVPSM)
						{
							row.setType(2);
							// The parent of an SVPSM is read and cast to SVSubject to attach its
							// owning subject.
							SVSubject subject = (SVSubject) trans.getMo(mo.getPDN());
							row.setSvSubject(subject);
							lstSvMosReturn.add(row);
						}
						else if (trans.isInheritedFrom((MDBase) mo, SvModelMgr.getInstance().getSVPsmModel().getRDN()))
						{
							row.setType(3);
							SVSubject subject = (SVSubject) trans.getMo(mo.getPDN());
							row.setSvSubject(subject);
							// Only rows whose subject belongs to sUser are made editable by this
							// branch.
							if (ToolUtilities.isStringEqual(subject.getUser(), sUser))
								row.setReadOnly(false);
							// Each of these rows is inserted at index 0, so among them the last
							// one found comes first, ahead of DFP and SVPSM rows.
							lstSvMosReturn.add(0, row);//SvModel-PSM始终置于最前
						}
						else if (trans.isInheritedFrom((MDBase) mo, mdaMgr.getInstance().getPIMBaseModel().getRDN()))
						{
							row.setType(1);
							lstMosReturn.add(row);
						}
					}
				}
			}
			// The final list puts the versioned and DFP rows before the PIM rows.
			lstMosReturn.addAll(0, lstSvMosReturn);
		}
		finally
		{
			trans.close();
		}
		return lstMosReturn;
	}
}
