/*
 * Describes one baseline request for a source path. The three constructors fill different subsets
 * of name, title, stored object and the create-if-missing and adjust-paths flags, and the user is
 * set only through its setter. Constructors turn a null name or title into an empty string, but
 * the setters store whatever they are given, including null.
 */
package com.adobe.dxml.Dao;

public class BaselineDao {
    public BaselineDao() {}
    
    private String sourcePath;
    private String baselineName;
    private String baselineObj;
    private String baselineTitle;
    private boolean createIfMissing;
    private boolean adjustPaths;
    private String user;

    /**
     * Returns the same value as getCreateIfMissing, since both accessors read the one field.
     */
    public boolean isCreateIfMissing() {
        return createIfMissing;
    }
    
	/**
	 * Title and baselineObj stay null here and createIfMissing stays false; only the name is
	 * null-guarded.
	 */
	public BaselineDao(String sourcePath, String baselineName, boolean adjustPaths) {
        this.sourcePath = sourcePath;
        this.baselineName = (baselineName == null) ? "" : baselineName;
        this.adjustPaths = adjustPaths;
	}

    /**
     * Leaves baselineName null and adjustPaths false.
     */
    public BaselineDao(String sourcePath, String baselineTitle, String baselineObj, boolean createIfMissing) {
        this.sourcePath = sourcePath;
        this.baselineTitle = (baselineTitle == null) ? "" : baselineTitle;
        this.baselineObj = baselineObj;
        this.createIfMissing = createIfMissing;
    }
    
    /**
     * Both flags stay false and baselineObj stays null.
     */
    public BaselineDao(String sourcePath, String baselineTitle, String baselineName) {
        this.sourcePath = sourcePath;
        this.baselineTitle = (baselineTitle == null) ? "" : baselineTitle;
        this.baselineName = (baselineName == null) ? "" : baselineName;
    }
    
    public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getBaselineName() {
		return baselineName;
	}

	public void setBaselineName(String baselineName) {
		this.baselineName = baselineName;
	}


	public String getBaselineObj() {
		return baselineObj;
	}

	public void setBaselineObj(String baselineObj) {
		this.baselineObj = baselineObj;
	}

	public String getBaselineTitle() {
		return baselineTitle;
	}

	public void setBaselineTitle(String baselineTitle) {
		this.baselineTitle = baselineTitle;
	}

	public boolean getCreateIfMissing() {
		return createIfMissing;
	}

	public void setCreateIfMissing(boolean createIfMissing) {
		this.createIfMissing = createIfMissing;
	}

	public boolean isAdjustPaths() {
		return adjustPaths;
	}

	public void setAdjustPaths(boolean adjustPaths) {
		this.adjustPaths = adjustPaths;
	}

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

}
