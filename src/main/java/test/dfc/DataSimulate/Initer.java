/*
 * Sets the client's backend host, RMI port and login user and password so tests reach the test
 * environment.
 */
package test.dfc.DataSimulate;

import com.telrito.client.util.CNClientUtil;

public class Initer
{
    public static void init()
    {
        // 测试前，修改本地客户端为测试环境
        CNClientUtil.setBEHost("127.0.0.1");
        CNClientUtil.setRMIPort(10000);

        // 登录信息
        CNClientUtil.setUser("admin");
        CNClientUtil.setPassword("<password>");
    }
}
