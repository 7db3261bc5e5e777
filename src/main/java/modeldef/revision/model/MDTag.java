package modeldef.revision.model;

public class MDTag {
}
