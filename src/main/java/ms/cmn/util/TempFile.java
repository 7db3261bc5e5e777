package ms.cmn.util;

public class TempFile {
}
