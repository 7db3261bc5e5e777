/*
 * Static data-access helpers for schedule task records, task folders and timer triggers, all going
 * through one shared MDMgrConn. getTransaction reopens that connection when it is missing or
 * reports closed, and returns null if creating it fails. create, update and delete each commit
 * right after their change, so every call is its own commit. createTask and getTaskMo build on
 * these to store or load a task together with its child timer triggers.
 */
package com.project.ScheduleDispatch;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import modeldef.com.project.ScheduleDispatch.SCScheduleTaskMo;
import modeldef.com.project.ScheduleDispatch.TaskFolder;
import modeldef.com.project.ScheduleDispatch.TimerTrigger;

public class SCScheduleMoMgr {
    private static final String DOMAIN = "System";

    public String getDomain() {
        return DOMAIN;
    }

    public static final String LOG = "SCScheduleMoMgr";

    static MDMgrConn transaction = null;

    /**
     * Synchronized so concurrent callers share one connection; an error while checking the old
     * connection is treated like a closed connection.
     */
    public static synchronized MDMgrConn getTransaction() {
        if (transaction != null) {
            try {
                if (!transaction.isConnOpened()) {
                    transaction = null;
                }
            } catch (Throwable exp) {
                transaction = null;
                ToolUtilities.error(LOG, "Failed to try internal MOC session validation", exp);
            }
        }

        if (transaction == null) {
            try {
                transaction = new MDMgrConn();
            } catch (Throwable err) {
                ToolUtilities.error(LOG, "Failed to connect internal MOC", err);
            }
        }
        return transaction;
    }

    /**
     * 删除任务信息
     */
    public static void deleteTask(SCScheduleTaskMo mo) throws Exception {
        delete(mo.getRDN());
    }

    public static SCScheduleTaskMo createTask(SCScheduleTaskMo mo) throws Exception {
        mo = (SCScheduleTaskMo) mo.clone();

        // The task is created first so that its RDN exists to become each trigger's parent DN.
        SCScheduleTaskMo newTask = (SCScheduleTaskMo) create(mo);

        //定时器触发
        List allTimmer = new ArrayList(mo.getListTimer());
        newTask.getListTimer().clear();
        for (int i = 0; i < allTimmer.size(); i++) {
            TimerTrigger timmer = (TimerTrigger) allTimmer.get(i);
            timmer.setPDN(newTask.getRDN());
            newTask.addTimmerTrigger((TimerTrigger) create(timmer));
        }

        return newTask;
    }

    /**
     * Loads the task's child TimerTrigger records and sets them as its timer list; with no
     * children, or if the lookup fails and is logged, the task keeps the list it had, and that
     * list is returned.
     */
    public static List<TimerTrigger> initTimerTrigger(SCScheduleTaskMo taskMo) {
        List<TimerTrigger> lstTriggers = new ArrayList<TimerTrigger>();
        try {
            List lstChd = getTransaction().getChildMOList(taskMo.getRDN(), MDUtil.getClassNameForSysteMO(TimerTrigger.class));
            Iterator it = lstChd.iterator();
            while (it.hasNext()) {
                TimerTrigger trigger = (TimerTrigger) it.next();
                lstTriggers.add(trigger);

                taskMo.setListTimer(lstTriggers);
            }
        } catch (Exception exp) {
            ToolUtilities.error(LOG, exp);
        }
        return taskMo.getListTimer();
    }

    //根据sID返回任务
    public static SCScheduleTaskMo getTaskMo(String sID) throws Exception {
        SCScheduleTaskMo mo = (SCScheduleTaskMo) get(sID);
        initTimerTrigger(mo);
        return mo;
    }

    /**
     * 返回子路径下的任务文件夹列表
     */
    public static List<TaskFolder> getChildFolders(String sParentID) throws Exception {
        List lstFolders = getTransaction().getChildMOList(sParentID, MDUtil.getClassNameForSysteMO(TaskFolder.class));

        List<TaskFolder> lstFolderMos = new ArrayList<TaskFolder>();
        lstFolderMos.addAll(lstFolders);
        return lstFolderMos;
    }

    /**
     * Loads every task record and fills in its timer triggers, making one child lookup per task.
     */
    public static List<SCScheduleTaskMo> getTaskMo() throws Exception {
        List lstAlls = getDataList(MDUtil.getClassNameForSysteMO(SCScheduleTaskMo.class));

        List<SCScheduleTaskMo> lstMos = new ArrayList<SCScheduleTaskMo>();

        Iterator it = lstAlls.iterator();
        while (it.hasNext()) {
            SCScheduleTaskMo mo = (SCScheduleTaskMo) it.next();
            initTimerTrigger(mo);//初始化定时器

            lstMos.add(mo);
        }
        return lstMos;
    }

    /**
     * 根据类名获得数据列表
     *
     * @param sClassName 表名
     * @return 数据列表
     * @throws McException
     */
    public static List<ManagedData> getDataList(String sClassName) throws McException {
        return getTransaction().getMOList(sClassName);
    }

    /**
     * 查询所有任务文件夹
     *
     * @throws McException
     */
    public static List<TaskFolder> getTaskFolderMo() throws Exception {
        return getChildFolders(null);
    }

    /**
     * 根据sDN获取对应数据
     *
     * @param sDN sDN信息
     * @return 获取到的信息对象
     * @throws McException
     */
    public static ManagedData get(String sDN) throws McException {
        return getTransaction().getMO(sDN);
    }

    /**
     * 根据创建对象mo进行创建
     *
     * @param mo 传入的信息
     * @return 创建的对象MANAGEDDATA
     * @throws McException
     */
    public static ManagedData create(ManagedData mo) throws McException {
        // The returned object is the stored one; createTask, for example, reads its RDN.
        ManagedData mo1 = getTransaction().createMO(mo);
        getTransaction().commit();
        return mo1;
    }

    /**
     * 更新结构体对象
     *
     * @param mo 传入结构体对象
     * @throws McException
     */
    public static void update(ManagedData mo) throws McException {
        getTransaction().updateMO(mo);
        getTransaction().commit();
    }

    /**
     * 根据sDn删除保存的DN信息
     *
     * @param sDn sDn信息
     * @throws McException
     */
    public static void delete(String sDn) throws McException {
        getTransaction().deleteMO(sDn);
        getTransaction().commit();
    }
}
