package qnext.xml.message;

/** interface for codecs that can report a name*/
public interface Named
{
    /** return name of item*/
    abstract String getName();    
}
