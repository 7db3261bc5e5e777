/*
 * Holds one service-call alarm as a row of md_ts_alarm. A row records which request, service and
 * function failed, the caller's parent call, the source and destination agents, a level, two
 * timestamps and the details of the exception. A row is built in one of two ways. newConsumerAlarm
 * fills the request, call-site and error fields from a request, its target client and an error.
 * Otherwise the chaining setters fill fields one at a time, and setException turns a Throwable
 * into errorType, message, rootCauseType and errorStack. getLevelText maps the level constants to
 * display strings.
 */
package tiny.service.md;

import com.cdao.entity.annotation.UserType;
import com.cdao.model.CDoBasic;
import com.cdao.model.type.CDtTime;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.nio.crpc.CRpcClient;
import com.telrito.nio.crpc.TsRequest;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;

import tiny.service.cmn.TsHelper;
import tiny.service.cmn.member.TsProvider;

/**
 * 服务调用告警
 */
@Table(TsAlarm.TableName)
@TableIndexes({
    // A non-unique index for lookups and range scans by alarm time. The second index is composite,
    // so it serves filters on alarmLevel alone, or on alarmLevel followed by errorType and
    // rootCauseType.
    @Index(name="idx_md_alarm_time", fields="alarmTime", unique=false),
    @Index(name="idx_alarm_level_type", fields= {"alarmLevel", "errorType", "rootCauseType"}, unique=false)
})
public class TsAlarm extends CDoBasic {

    private static final long serialVersionUID = 3779188118952845501L;
    public static final String TableName = "md_ts_alarm";
    
    //告警级别 ----------------------------------
    /** 严重 */
    public static final int LEVEL_ERROR_CRITICAL = 0;
    /** 主要 */
    public static final int LEVEL_ERROR_MAJOR    = 1;
    /** 次要 */
    public static final int LEVEL_ERROR_MINOR    = 2;
    /** 警告 */
    public static final int LEVEL_WARN           = 11;
    /** 信息 */
    public static final int LEVEL_INFO           = 12;

    /** 级别合法枚举值 */
    public static final int[] LEVELS = new int[] {
            LEVEL_ERROR_CRITICAL,
            LEVEL_ERROR_MAJOR,
            LEVEL_ERROR_MINOR,
            LEVEL_WARN,
            LEVEL_INFO
    };

    //------------
    /** 请求ID -> requestId 请求ID */
    public static final String RequestId = "requestId";
    @Column
    @ColDefine(type=ColType.VARCHAR, width=128)
    @Comment("请求ID")
    public String requestId;
    public String getRequestId() {
        return (requestId);
    }
    // Each setter returns this, so calls can be chained on a new alarm.
    public TsAlarm setRequestId(String v) {
        requestId = v;
        return this;
    }

    //------------
    /** 告警级别 -> alarmLevel 告警级别 */
    public static final String AlarmLevel = "alarmLevel";
    // Defaults to LEVEL_ERROR_MINOR (2), so every alarm from newConsumerAlarm is minor unless a
    // caller changes it. Values 0 to 2 are error grades, and 11 and 12 are warning and info, as in
    // LEVELS. The setter accepts any Integer, including null.
    @Column
    @ColDefine(type=ColType.INT, width=10)
    @Comment("告警级别")
    public Integer alarmLevel = LEVEL_ERROR_MINOR;
    public Integer getAlarmLevel() {
        return (alarmLevel);
    }
    public TsAlarm setAlarmLevel(Integer v) {
        alarmLevel = v;
        return this;
    }

    //------------
    /** 服务名 -> serviceName 服务名 */
    public static final String ServiceName = "serviceName";
    @Column
    @ColDefine(type=ColType.VARCHAR, width=2000)
    @Comment("服务名")
    public String serviceName;
    public String getServiceName() {
        return (serviceName);
    }
    public TsAlarm setServiceName(String v) {
        serviceName = v;
        return this;
    }

    //------------
    /** 调用函数名 -> callFunction 调用函数名 */
    public static final String CallFunction = "callFunction";
    @Column
    @ColDefine(type=ColType.VARCHAR, width=1024)
    @Comment("调用函数名")
    public String callFunction;
    public String getCallFunction() {
        return (callFunction);
    }
    public TsAlarm setCallFunction(String v) {
        callFunction = v;
        return this;
    }
    
    //------------
    /** 父服务名 -> pService 父服务名 */
    public static final String PService = "pService";
    // newConsumerAlarm fills this and pFunction from the request that TsProvider.getCurrentStack
    // returns. Both stay null when that call returns null.
    @Column
    @ColDefine(type=ColType.VARCHAR, width=2000)
    @Comment("父调用服务名")
    public String pService;
    public String getPService() {
        return (pService);
    }
    public TsAlarm setPService(String v) {
        pService = v;
        return this;
    }
    
    //------------
    /** 父服务函数名 -> pFunction 父服务函数名 */
    public static final String PFunction = "pFunction";
    @Column
    @ColDefine(type=ColType.VARCHAR, width=2000)
    @Comment("父调用函数名")
    public String pFunction;
    public String getPFunction() {
        return (pFunction);
    }
    public TsAlarm setPFunction(String v) {
        pFunction = v;
        return this;
    }
    
    //------------
    /** 服务类型 -> serviceType 服务类型 */
    public static final String ServiceType = "serviceType";
    @Column
    @ColDefine(type=ColType.VARCHAR, width=128)
    @Comment("服务类型")
    public String serviceType;
    public String getServiceType() {
        return (serviceType);
    }
    public TsAlarm setServiceType(String v) {
        serviceType = v;
        return this;
    }

    //------------
    /** 源代理 -> srcAgent 源代理 */
    public static final String SrcAgent = "srcAgent";
    // newConsumerAlarm sets this from TsHelper.getMyUriText() and sets dstAgent from the target
    // client's URI.
    @Column
    @ColDefine(type=ColType.VARCHAR, width=1024)
    @Comment("调用端代理")
    public String srcAgent;
    public String getSrcAgent() {
        return (srcAgent);
    }
    public TsAlarm setSrcAgent(String v) {
        srcAgent = v;
        return this;
    }

    //------------
    /** 目标代理 -> dstAgent 目标代理 */
    public static final String DstAgent = "dstAgent";
    @Column
    @ColDefine(type=ColType.VARCHAR, width=1024)
    @Comment("目标端代理")
    public String dstAgent;
    public String getDstAgent() {
        return (dstAgent);
    }
    public TsAlarm setDstAgent(String v) {
        dstAgent = v;
        return this;
    }

    //------------
    /** 告警时间 -> alarmTime 告警时间 */
    public static final String AlarmTime = "alarmTime";
    // newConsumerAlarm sets this to System.currentTimeMillis(). The value is stored through the
    // CDtTime user type in an INT column of width 20, and getTime reads it.
    @Column
    @ColDefine(type=ColType.INT, width=20)
    @Comment("告警时间（上报端）")
    @UserType(value=CDtTime.class)
    public Long alarmTime;
    public Long getAlarmTime() {
        return (alarmTime);
    }
    public TsAlarm setAlarmTime(Long v) {
        alarmTime = v;
        return this;
    }

    //------------
    /** 入库时间 -> insertTime 入库时间 */
    public static final String InsertTime = "insertTime";
    @Column
    @ColDefine(type=ColType.INT, width=20)
    @Comment("入库时间")
    @UserType(value=CDtTime.class)
    public Long insertTime;
    public Long getInsertTime() {
        return (insertTime);
    }
    public TsAlarm setInsertTime(Long v) {
        insertTime = v;
        return this;
    }

    //------------
    /** 消息 -> message 消息 */
    public static final String Message = "message";
    // setException takes this text from ToolUtilities.getExceptionMessage, while newConsumerAlarm
    // uses Throwable.getMessage directly. The two paths can therefore store different text for the
    // same error.
    @Column
    @ColDefine(type=ColType.VARCHAR, width=512)
    @Comment("消息")
    public String message;
    public String getMessage() {
        return (message);
    }
    public TsAlarm setMessage(String v) {
        message = v;
        return this;
    }

    //------------
    /** 错误类别 -> errorType 错误类别 */
    public static final String ErrorType = "errorType";
    // Holds a fully qualified class name. setException records the class after unwrapping a bare
    // RuntimeException or Exception, while newConsumerAlarm records the class exactly as thrown.
    @Column
    @ColDefine(type=ColType.VARCHAR, width=1024)
    @Comment("错误类别（异常类别）")
    public String errorType;
    public String getErrorType() {
        return (errorType);
    }
    public TsAlarm setErrorType(String v) {
        errorType = v;
        return this;
    }

    //------------
    /** 根源异常类别 -> rootCauseType 根源异常类别 */
    public static final String RootCauseType = "rootCauseType";
    // Stays null whenever ToolUtilities.getExceptionRootCause returns null for the error.
    @Column
    @ColDefine(type=ColType.VARCHAR, width=1024)
    @Comment("根源异常类别")
    public String rootCauseType;
    public String getRootCauseType() {
        return (rootCauseType);
    }
    public TsAlarm setRootCauseType(String v) {
        rootCauseType = v;
        return this;
    }

    //------------
    /** 错误堆栈 -> errorStack 错误堆栈 */
    public static final String ErrorStack = "errorStack";
    // A TEXT column, because setException can join several stack traces into this one value.
    @Column
    @ColDefine(type=ColType.TEXT)
    @Comment("错误堆栈")
    public String errorStack;
    public String getErrorStack() {
        return (errorStack);
    }
    public TsAlarm setErrorStack(String v) {
        errorStack = v;
        return this;
    }

    //------------
    /** 详情 -> detail 详情 */
    public static final String Detail = "detail";
    @Column
    @ColDefine(type=ColType.TEXT)
    @Comment("详情")
    public String detail;
    public String getDetail() {
        return (detail);
    }
    public TsAlarm setDetail(String v) {
        detail = v;
        return this;
    }

    //------------
    /** trace日志 -> trace trace日志 */
    public static final String Trace = "trace";
    @Column
    @ColDefine(type=ColType.TEXT)
    @Comment("Trace日志")
    public String trace;
    public String getTrace() {
        return (trace);
    }
    public TsAlarm setTrace(String v) {
        trace = v;
        return this;
    }

    //----------------------------------------------------------------------------------   
    
    public void setException(Throwable err) {
        // A null argument leaves every field unchanged.
        if(err != null) {
            // Compares exact classes, not instanceof. Only a bare RuntimeException or Exception is
            // treated as a wrapper and replaced by the result of ToolUtilities.getExceptionCause.
            // A subclass such as IllegalStateException is recorded as itself.
            if(err.getClass().equals(RuntimeException.class) || err.getClass().equals(Exception.class)) {
                err = ToolUtilities.getExceptionCause(err);
            }
            // errorType, message, the root cause and the stack below all come from the possibly
            // replaced err, so they describe the same exception.
            this.setErrorType(err.getClass().getName());
            this.setMessage(ToolUtilities.getExceptionMessage(err, false));
            Throwable root = ToolUtilities.getExceptionRootCause(err);
            if(root != null) {
                this.setRootCauseType(root.getClass().getName());
            }
            //堆栈
            String stack = ToolUtilities.getExceptionStatck(err);
            // Suppressed exceptions are appended in getSuppressed order. With two of them, the
            // value is the main stack, then the separator and the first suppressed stack, then the
            // separator again and the second.
            if(!ToolUtilities.isObjectEmpty(err.getSuppressed())) {
                for(Throwable e : err.getSuppressed()) {
                    stack = stack + "\n================= Supressed =================\n" + ToolUtilities.getExceptionStatck(e);
                }
            }
            this.setErrorStack(stack);
        }
    }
    
    // Looks up the SrvRes string whose key is the level's English name. Any int outside the five
    // level constants, such as 5, returns null, so callers must handle a null label.
    public static String getLevelText(final int level) {
        switch(level) {
        case LEVEL_ERROR_CRITICAL:
            return SrvRes.getString("Critical");
        case LEVEL_ERROR_MAJOR:
            return SrvRes.getString("Major");
        case LEVEL_ERROR_MINOR:
            return SrvRes.getString("Minor");
        case LEVEL_WARN:
            return SrvRes.getString("Warn");
        case LEVEL_INFO:
            return SrvRes.getString("Info");
        default:
            return null;
        }
    }

    // Reports alarmTime as the record's time. The Long is unboxed, so calling this while alarmTime
    // is null throws NullPointerException.
    @Override
    public long getTime() {
        return this.getAlarmTime();
    }
    
    // Builds an alarm for a failed outgoing call to target. Both target and request are
    // dereferenced, so they must be non-null. error may be null, which leaves the error fields
    // empty. alarmLevel keeps its default, and insertTime is not set here.
    public static TsAlarm newConsumerAlarm(CRpcClient target, TsRequest request, Throwable error) {
        TsAlarm alarm = new TsAlarm();
        // String concatenation turns whatever getReqID returns into text. The same applies to the
        // target URI below.
        alarm.setRequestId(""+request.getReqID());
        alarm.setServiceName(request.getServiceName());
        alarm.setCallFunction(request.getFunction());
        alarm.setAlarmTime(System.currentTimeMillis());
        //源agent标识
        alarm.setSrcAgent(TsHelper.getMyUriText());
        //目标agent标识
        alarm.setDstAgent(""+target.getUri());
        //通过堆栈取到父级请求信息
        TsRequest pReq = TsProvider.getCurrentStack();
        if(pReq != null) {
            alarm.setPService(pReq.getServiceName());
            alarm.setPFunction(pReq.getFunction());
        }
        //异常信息
        if(error != null) {
            // Records the error as given. Unlike setException, this path does not unwrap a bare
            // RuntimeException or Exception and does not append suppressed stacks.
            alarm.setMessage(error.getMessage());
            alarm.setErrorType(error.getClass().getName());
            Throwable root = ToolUtilities.getExceptionRootCause(error);
            if(root != null) {
                alarm.setRootCauseType(root.getClass().getName());
            }
            alarm.setErrorStack(ToolUtilities.getExceptionStatck(error));
        }
        
        return alarm;
    }
}
