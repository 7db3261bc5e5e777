package com.telrito.ms.embed;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.dfc.microService.MsHelper;
import com.telrito.dfc.microService.MsMemberConf;
import com.telrito.dfc.microService.MsMgr;
import com.telrito.dfc.microService.MsUtil;

/**
 * The micro-service member embedded in the server process (conf/MicroServiceMember.conf):
 * consumer, and provider when it provides services.
 */
public class MsEmbMemberService {

	public static final String LOG = "Ms Embedded Member";

	/**
	 * Joins the cluster as a member when micro services are enabled; nothing otherwise.
	 */
	public static synchronized void startInTelrito() throws Exception {
		if (!MsMemberConf.isEnableMicroService() || MsHelper.isStarted())
			return;
		MsEmbConsumer consumer = MsEmbConsumer.getInstance();
		MsMgr.getInstance().init(consumer, MsEmbProvider.getInstance(), false, false);
		consumer.initService(MsMemberConf.getZkAddress(), MsUtil.getMachineID_EmbMember());
		if (MsMemberConf.isProvideService())
			MsEmbProvider.getInstance().startService(consumer, ClassFactory.getFactory());
		MsHelper.setAsMember(consumer);
		ToolUtilities.infoAndOutput(LOG, "Embedded micro service member started");
	}
}
