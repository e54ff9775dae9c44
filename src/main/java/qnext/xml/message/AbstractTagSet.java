/*
 * Validates and stores a table of tag names indexed by tag id and protocol version, and offers
 * name lookups plus a one-way filled flag. Each row is one tag and each column one protocol
 * version, so tagNames[uid][version] is the name used for that tag.
 */
package qnext.xml.message;

abstract class AbstractTagSet 
implements 
    ProtocolMessage
{   
    protected AbstractTagSet(final String[][] tags, 
        final int version, 
        final int mainTagUid)
    {
        // Zero passes; only negative versions are rejected.
        if(version < 0)
        {
            throw new IllegalArgumentException(
                "Invalid version: " + version + " should be greater than 0");
        }
        // A null table skips every check below, and later getTag calls then throw
        // IllegalStateException.
        if(null != tags)
        {
            // An empty table always fails here, since no uid can be below a length of 0.
            if(mainTagUid < 0 || mainTagUid >= tags.length)
            {
                throw new IllegalArgumentException(
                    "Invalid main tag uid: " + mainTagUid + "/" + tags.length);
            }
            int length = -1;
            for(int index = 0; index < tags.length; index++)
            {
                if(null == tags[index])
                {
                    throw new IllegalArgumentException(
                        "Invalid tags - 'null' tags elements are not allowed");
                }
                
                if(-1 == length)
                {
                    length = tags[index].length;
                }
                else if(length != tags[index].length)
                {
                    throw new IllegalArgumentException(
                        "Invalid tags - all tags elements should have equal length");
                }
            }
            
            // Every row must have a column for the version. With rows of length 2, versions 0 and
            // 1 pass and 2 is rejected.
            if(version >= length)
            {
                throw new IllegalArgumentException(
                    "Invalid version: " + version + '/' + length);
            }
        }
        
        this.tagNames = tags;
        this.version = version;
        this.mainTagUid = mainTagUid;
    }
    
    //
    // Interface implementation - version control    
    //
    
    public int getVersion()
    { 
        return version;
    }
        
    @Override
    public String toString()
    {
        return "Version: " + version;
    }
    
  
    protected final String getTag(int uid)
    {
        if(null == tagNames)
        {
            throw new IllegalStateException("Message should be empty. No tags are provided");
        }
        
        if(uid < 0 || uid >= tagNames.length)
        {
            throw new IllegalArgumentException("Invalid tag uid.");
        }
        return tagNames[uid][version];
    } 
    
    protected final String getMainTag()
    {
        return getTag(mainTagUid);
    }   
    
    protected final boolean matchesTag(String name, int uid)
    {
        return getTag(uid).equals(name);
    } 
    
    protected final boolean matchesMainTag(String name)
    {
        return matchesTag(name, mainTagUid);
    }
    
    protected final void markFilled(boolean value)
    {
        // The flag can only be set once. A second call throws even when passing false, while
        // markFilled(false) on an unfilled set leaves it open for a later call.
        if(filled)
        {
            throw new IllegalStateException("Already mark as filled");
        }
        filled = value;
    }
    
    protected final boolean isFilled()
    {
        return filled;
    }
    
    //
    // Internals
    //    
    private final String[][] tagNames;
    
    private final int version;
    private final int mainTagUid;
    
    private boolean filled = false;  
}
