/*
 * Stores one entry exclusion for an agent as a slave row of md_ts_entry_exclude, tied to TsAgentDo
 * through the @Foreign annotation. linkAgent holds the agent reference as a string of up to 3999
 * characters.
 */
package tiny.service.md;

import com.cdao.entity.annotation.Dimension;
import com.cdao.entity.annotation.Foreign;
import com.cdao.entity.annotation.ForeignClass;
import com.cdao.model.CDoSlave;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Table;

/**
 * 代理的入口排除项
 */
@Table("md_ts_entry_exclude")
@Foreign(@ForeignClass(value=TsAgentDo.class))
public class TsEntryExclude extends CDoSlave {
    private static final long serialVersionUID = -4040362291942489421L;

    /** 连接代理 -> linkAgent */
    public static final String LinkAgent = "linkAgent";
    @Column
    @ColDefine(type=ColType.VARCHAR, width=3999) 
    @Dimension(value=TsAgentDo.class)
    public String linkAgent;
    public String getLinkAgent() {
        return linkAgent;
    }
    public TsEntryExclude setLinkAgent(String v) {
        linkAgent = v;
        return this;
    }
    
    
    /**
     * Returns linkAgent unchanged, so an exclusion with no agent set returns null rather than
     * text.
     */
    @Override
    public String toString() { 
        return this.getLinkAgent();
    }
}
