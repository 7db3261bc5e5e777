/*
 * Manual checks against local ZooKeeper servers. main polls forever, printing each second every
 * registered agent's node text along with its loading counter. test times three batches: 100
 * parallel distributed counters of 1000 increments each, 1000 updates of one ephemeral node, and
 * 1000 ephemeral sequential creates.
 */
package com.telrito.dfc.microService;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.EThreadPool;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.LvUtil;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class TestZk {

	
	public static String printZk(String url)throws Exception{
		String sRet=null;
		// The client is closed in the finally block, so each call opens and drops its own
		// connection.
		CuratorFramework zkFrm=ZkTool.blockUntilConnect(url, 120000L);
		try{
				List<String> lstAgts=zkFrm.getChildren().forPath(MsZkConst.PATH_AGENT_PATH);
				if(lstAgts!=null){
					for (String sagt : lstAgts) {
						Stat sts=new Stat();
						String sData=new String(zkFrm.getData().storingStatIn(sts).forPath(MsZkConst.getPath_AgentMo(sagt)));
						// The loading value is a Curator DistributedAtomicLong at the agent's
						// loading path; RetryOneTime(500) retries a failed operation once after
						// 500 ms.
						DistributedAtomicLong loading=new DistributedAtomicLong(zkFrm, MsZkConst.getPath_Loading(sagt), new RetryOneTime(500));
						sRet+=sData+" : Loading="+loading.get().postValue();
						System.out.println(sData+" : Loading="+loading.get().postValue());
					}
				}
		}finally{
			zkFrm.close();
			zkFrm=null;
		}
		return sRet;
	}
	public static void main(String[] args) throws Exception{
		while(true){
			System.out.println(printZk("localhost:2181,localhost:2182,localhost:2183"));
			ToolUtilities.sleep(1000L);
		}
	}
	
	
	public static void test(String[] args) throws Exception{
		CuratorFramework zkFrm = CuratorFrameworkFactory.builder()
				.connectString("localhost:2181")
				.retryPolicy(new ExponentialBackoffRetry(1000, 3))
				.build();
		zkFrm.start();
		try{
			long time=System.currentTimeMillis();
					EThreadPool pool=new EThreadPool("Async Counter", 0, 50, false);
					for(int i=0;i<100;i++){
						pool.run(new CmnRunnable("Key"+i){
							public void test() throws Exception{
								
								DistributedAtomicLong cnt=new DistributedAtomicLong(zkFrm, "/counter_"+getKey(), new RetryOneTime(200));
								// Reset to zero first so the traced total reflects only this run's
								// 1000 increments.
								cnt.forceSet(0L);
								for(int i=0;i<1000;i++){
									try{
										// increment() reports succeeded() as false when its
										// optimistic update lost a race and the retry policy gave
										// up. Looping every millisecond keeps trying until the
										// increment lands.
										while(!cnt.increment().succeeded()){
											ToolUtilities.sleep(1L);
										}
									}catch(Exception exp){
										exp.printStackTrace();
									}
								}
								LvUtil.trace(cnt.get().postValue());
							}

							@Override
							public void run() {
								try{
									test();
								}catch(Exception exp){
									exp.printStackTrace();
								}
							}
						});
					}
					// Polls every 10 ms until pool.getTotalCount() reaches zero, and only then
					// stops the clock.
					while(pool.getTotalCount()>0){
						ToolUtilities.sleep(10L);
					}
			LvUtil.trace("Counter:"+(System.currentTimeMillis()-time)+"ms");
			
			
			// ZooKeeper removes an ephemeral node when this client's session ends.
			// creatingParentsIfNeeded builds /curator first.
			time=System.currentTimeMillis();
			(zkFrm.create().creatingParentsIfNeeded()
					.withMode(CreateMode.EPHEMERAL)).forPath("/curator/test");
			for(int i=0;i<1000;i++){
				zkFrm.setData().forPath("/curator/test", ("test"+i).getBytes());
			}
			LvUtil.trace("Update :"+(System.currentTimeMillis()-time)+"ms");
			
			
			time=System.currentTimeMillis();
			// EPHEMERAL_SEQUENTIAL makes ZooKeeper append a counter to each name, so 1000 creates
			// on one path yield 1000 distinct siblings.
			for(int i=0;i<1000;i++){
				((ACLBackgroundPathAndBytesable<String>)(zkFrm.create().creatingParentsIfNeeded()
						.withMode(CreateMode.EPHEMERAL_SEQUENTIAL))).forPath("/curator/test");
			}
			LvUtil.trace("Create :"+(System.currentTimeMillis()-time)+"ms");
			
			
			LvUtil.trace(zkFrm.getChildren().forPath("/"));
			zkFrm.getChildren().forPath("/curator");
			
		}finally{
			zkFrm.close();
		}
	}
}
