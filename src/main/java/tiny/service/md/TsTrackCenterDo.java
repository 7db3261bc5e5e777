/*
 * Persists a record that agents compete for, in tiny_service_md_tstrackcenter. leader holds a
 * TsAgentDo reference and cannot be null. reportTime holds the last reported health time. A unique
 * uuid index keeps rows distinct, and the @Foreign annotation links the record to TsAgentDo.
 */
package tiny.service.md;

import com.cdao.entity.annotation.Authorizable;
import com.cdao.entity.annotation.Description;
import com.cdao.entity.annotation.Dimension;
import com.cdao.entity.annotation.Foreign;
import com.cdao.entity.annotation.ForeignClass;
import com.cdao.entity.annotation.Nullable;
import com.cdao.entity.annotation.UserType;
import com.cdao.model.CDoBasic;
import com.cdao.model.type.CDtTime;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

/**
 * 用于争抢追踪中心
 * @description 用于争抢追踪中心
 */
@Description("用于争抢追踪中心")
@Table(TsTrackCenterDo.TABLE) 
@Foreign(@ForeignClass(TsAgentDo.class))
@Authorizable(false)
@TableIndexes({
    // Unique on uuid: two rows with the same uuid cannot both be stored, so when several inserts
    // with one uuid compete, only one succeeds at the database.
    @Index(name="uniq_one", fields="uuid", unique=true)
})
public class TsTrackCenterDo extends CDoBasic {
    private static final long serialVersionUID = -1973342575L; 
    public static final String TABLE = "tiny_service_md_tstrackcenter"; 

    /** 领导者 -> leader 领导者 */
    public static final String Leader = "leader";
    // Required: every row must name a leader, as an agent identifier of up to 128 characters.
    @Nullable(value=false)
    @Column
    @ColDefine(type=ColType.VARCHAR, width=128) 
    @Comment("领导者")
    @Dimension(value=TsAgentDo.class, isAuth=false, exemptMe=true)
    public String leader;
    public String getLeader() {
        return leader;
    }
    public TsTrackCenterDo setLeader(String v) {
        leader = v;
        return this;
    }

    /** 上报时间 -> reportTime 上报时间 */
    public static final String ReportTime = "reportTime";
    // Stored through the CDtTime user type in an INT column of width 20. Unlike leader, it may be
    // null.
    @Column
    @ColDefine(type=ColType.INT, width=20) 
    @Comment("上报健康时间")
    @UserType(value=CDtTime.class)
    public Long reportTime;
    public Long getReportTime() {
        return reportTime;
    }
    public TsTrackCenterDo setReportTime(Long v) {
        reportTime = v;
        return this;
    }

}
