package cmn.util;

public class AutoLock {
}
