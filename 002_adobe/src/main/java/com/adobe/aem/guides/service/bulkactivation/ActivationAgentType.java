package com.adobe.aem.guides.service.bulkactivation;

public enum ActivationAgentType {
	/** Preview replication agent. */
    PREVIEW,
    /** Publish replication agent. */
    PUBLISH;
    
    /**
	 * get Enum value for the given agent type name
	 * 
	 * @param type
	 * @return Enum
	 */
    public static ActivationAgentType getValue(String type) {
		return  valueOf(type.toUpperCase());
	}
}
