package com.alvonia.insight.results;

/**
 * This class contains just the basic info that all results need
 *
 */
public class BaseResult implements Cloneable {
	
	// The ProjectId
	public String ProjectId = "";
	
	// The unique id for this snapshot
	public String GUID = "";
	
	// The version of the Insight library used to create this result
	public String Version = "20170410105555";
	
	/**
	 * The standard object clone method
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone copies shallowly, so subclass fields holding objects, such as DeviceInfo,
		// stay shared with the original.
		return super.clone();
	}
	
    
    /**
     * The constructors which are called when an object of the corresponding
     * sub class is created
     * @param projectId
     * @param guid
     */
	public BaseResult(String projectId, String guid) {
		// A null argument replaces the empty-string default.
		this.ProjectId = projectId;
		this.GUID = guid;
	}
	
}
