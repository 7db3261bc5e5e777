package cmn.util;

public class Nulls {
}
