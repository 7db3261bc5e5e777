package modeldef.revision.model;

public class MDTagLine {
}
