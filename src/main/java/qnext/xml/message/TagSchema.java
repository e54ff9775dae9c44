/*
 * Holds a table of tag names with one column per version and resolves names by row index within
 * the chosen column. It also carries a one-way filled flag that parsers set on completion, and
 * several alias methods that forward to the same lookups.
 */
package qnext.xml.message;

abstract class TagSchema implements ResultProvider {

    private final String[][] tags;

    private final int version;

    private final int mainTagIndex;

    private boolean filled = false;

    /**
     * The checks run only when a table is given. All rows must be non-null and of equal length,
     * the main index must be a valid row, and version must be a valid column. For example,
     * 2-column rows accept versions 0 and 1 and reject 2.
     */
    protected TagSchema(String[][] tags, int version, int mainTagIndex) {
        this.tags = tags;
        this.version = version;
        this.mainTagIndex = mainTagIndex;
        
        if (version < 0)
            throw new IllegalArgumentException("Invalid version: " + version + " should be greater than 0");

        if (null != tags) {
            if (mainTagIndex < 0 || mainTagIndex >= tags.length)
                throw new IllegalArgumentException("Invalid main tag uid: " + mainTagIndex + "/" + tags.length);
        
            int tagVersions = -1;
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] == null)
                    throw new IllegalArgumentException("Invalid tags - 'null' tags elements are not allowed");
                
                if (-1 == tagVersions)
                    tagVersions = tags[i].length;
                else if (tagVersions != tags[i].length)
                    throw new IllegalArgumentException("Invalid tags - all tags elements should have equal length");
            }
            
            if (version >= tagVersions)
                throw new IllegalArgumentException("Invalid version: " + version + '/' + tagVersions);
        }
    }

    /**
     * Returns the name in the given row and the version's column. For a row {"UID", "UID"} both
     * versions give UID, and a null table throws IllegalStateException.
     */
    protected final String getTag(int index) {
        if (null == tags) 
            throw new IllegalStateException("Message should be empty. No tags are provided");
        
        if (index < 0 || index >= tags.length)
            throw new IllegalArgumentException("Invalid tag uid.");

        return tags[index][version];
    }

    protected final String getMainTag() {
        return getTag(mainTagIndex);
    }

    protected final boolean containsTag(String nameSpace) {
        for (String[] tag : tags) {
            if (tag[version].equals(nameSpace))
                return true;
        }
        return false;
    }

    protected final boolean matchesTag(String nameSpace, int index) {
        return getTag(index).equals(nameSpace);
    }

    protected final boolean isMainTag(String nameSpace) {
        return matchesTag(nameSpace, mainTagIndex);
    }

    /**
     * Once the flag is true, any further call throws, so the filled state cannot be cleared.
     */
    protected final void markFilled(boolean filled) {
        if (this.filled)
            throw new IllegalStateException("Already mark as filled");
        this.filled = filled;
    }

    protected final boolean isFilled() {
        return ((filled));
    }

    
    @Override
    public String toString() {
        return "Version: " + version;
    }

	public int getVersion() {
		return version;
	}

	// The same members under the names the handlers call them by.

	protected final String getAttributeName(int index) {
		return getTag(index);
	}

	protected final String tagName(int index) {
		return getTag(index);
	}

	protected final String getTagName(int index) {
		return getTag(index);
	}

	protected final String mainTagName() {
		return getMainTag();
	}

	protected final String getMainTagName() {
		return getMainTag();
	}

	protected final String getTagName() {
		return getMainTag();
	}

	protected final boolean matchesMainTag(String nameSpace) {
		return isMainTag(nameSpace);
	}

	protected final boolean isTag(String nameSpace, int index) {
		return matchesTag(nameSpace, index);
	}

	protected final void setFilled(boolean filled) {
		markFilled(filled);
	}

	protected final void setComplete(boolean filled) {
		markFilled(filled);
	}

	protected final boolean isComplete() {
		return isFilled();
	}

	protected final int getProtocolVersion() {
		return getVersion();
	}
    
}
