/*
 * ArrayList of TsFilterReq with static factories and a chaining addReq, so a list can be built in
 * one expression.
 */
package tiny.service.track;

import java.util.ArrayList;

public class TsFilterReqList extends ArrayList<TsFilterReq>{
	
	public static TsFilterReqList newList() {
		return new TsFilterReqList();
	}
	
	public static TsFilterReqList newList(TsFilterReq req) {
		return new TsFilterReqList().addReq(req);
	}
	
	public TsFilterReqList addReq(TsFilterReq req){
		super.add(req);
		return this;
	}

}
