/*
 * Builds the working folder paths for a backup from a root folder by joining strings.
 * getTempFolder puts TEMP directly under the root, and each other getter puts its named folder
 * inside that TEMP folder. For example, the root /data/bk gives /data/bk/TEMP/ and then
 * /data/bk/TEMP/PIM/.
 */
package com.telrito.dfc.backup;

import java.io.File;

/**
 * 主要用来生成备份时的文件夹的常量
 */
public class BackupConst
{

    /**
     * Each constant starts and ends with a slash, so it can be appended directly to an absolute
     * path.
     */
    public static final String FILE_TEMP = "/TEMP/";

    public static final String FILE_PIM = "/PIM/";

    public static final String FILE_PSM = "/PSM/";

    public static final String FILE_SYSTEM = "/SYSTEM/";

    public static final String FILE_VERSION = "/VERSION/";

    public static final String FILE_RELATION = "/RELATION/";

    public static final String FILE_ENV = "/ENV/";

    public static final String FILE_PROJECT = "/PROJECT/";

    public static final String FILE_TEMPFLOW = "/TEMP_FLOW/";

    public static final String FILE_ENTITYCLASS = "/ENTITY_CLASS/";

    public static final String FILE_ENUM = "/ENUM/";

    public static final String FILE_QUEUE = "/QUEUE/";

    /**
     * Joins the root's absolute path with "/TEMP/"; File drops the trailing slash, so the result
     * names the root's TEMP child.
     */
    public static File getTempFolder(File totalFolder)
    {
        return new File(totalFolder.getAbsolutePath() + FILE_TEMP);
    }

    public static File getPIMFolder(File totalFolder)
    {
        // In string concatenation getAbsoluteFile() contributes its path without a trailing slash,
        // so "/PIM/" supplies the separator, and the result is the root's TEMP folder followed by
        // PIM.
        return new File(getTempFolder(totalFolder).getAbsoluteFile() + FILE_PIM);
    }

    public static File getPSMFolder(File totalFolder)
    {
        return new File(getTempFolder(totalFolder).getAbsoluteFile() + FILE_PSM);
    }

    public static File getVersionFolder(File totalFolder)
    {
        return new File(getTempFolder(totalFolder).getAbsoluteFile() + FILE_VERSION);
    }

    public static File getRelationFolder(File totalFolder)
    {
        return new File(getTempFolder(totalFolder).getAbsoluteFile() + FILE_RELATION);
    }

    public static File getEnvFolder(File totalFolder)
    {
        return new File(getTempFolder(totalFolder).getAbsoluteFile() + FILE_ENV);
    }

    public static File getProjectFolder(File totalFolder)
    {
        return new File(getTempFolder(totalFolder).getAbsoluteFile() + FILE_PROJECT);
    }

    public static File getTmpFlowFolder(File totalFolder)
    {
        return new File(getTempFolder(totalFolder).getAbsoluteFile() + FILE_TEMPFLOW);
    }

    public static File getEntityClassFolder(File totalFolder)
    {
        return new File(getTempFolder(totalFolder).getAbsoluteFile() + FILE_ENTITYCLASS);
    }

    public static File getEnumFolder(File totalFolder)
    {
        return new File(getTempFolder(totalFolder).getAbsoluteFile() + FILE_ENUM);
    }

    public static File getQueueFolder(File totalFolder)
    {
        return new File(getTempFolder(totalFolder).getAbsoluteFile() + FILE_QUEUE);
    }

}
