/*
 * Remote operations on a member: paging its last output lines and telling it to stop itself.
 */
package tiny.service.cmn;

import com.telrito.common.util.MultiPage.MultiPageResult;

/**
 * 定义远程调用的接口
 */
public interface TsMemberIntf {
    /**
     * @return 读取末尾行的内容
     * @throws Exception
     */
    MultiPageResult<String> readLastOutput(int startLine, int maxLine) throws Exception;
    void killMyself();
}
