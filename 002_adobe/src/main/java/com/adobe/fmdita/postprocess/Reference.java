package com.adobe.fmdita.postprocess;

/**
 * A link between two documents as the link reports see it: the attribute values as written in
 * the linking document (path form), and source, the path of the linking document; target, the
 * href's target as the link store names it (in UUID mode its UUID).
 */
public class Reference {
	public String source;
	public String href;
	public String conref;
	public String data;
	public String keyref;
	public String conkeyref;
	public String scope;
	public String format;
	/**
	 * The underscore is needed because class is a Java keyword.
	 */
	public String _class;
	public String target;
	private String id;
	private String linktext;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLinktext() {
		return linktext;
	}

	public void setLinktext(String linktext) {
		this.linktext = linktext;
	}

	/** The target (else the href, as for a web address) of a link with scope "peer", else null. */
	public String getPeerRef() {
		// The scope is matched ignoring case, so "Peer" counts. When both are set, target wins
		// over href.
		return "peer".equalsIgnoreCase(scope) ? (target != null ? target : href) : null;
	}
}
