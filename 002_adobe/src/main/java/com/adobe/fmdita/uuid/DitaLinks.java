package com.adobe.fmdita.uuid;

import java.util.ArrayList;
import java.util.List;

/** The links going out of a document and the links coming into it. */
public class DitaLinks {
	/**
	 * Both lists start empty.
	 */
	public List<DitaLink> forwardRefs = new ArrayList<>();
	public List<DitaLink> backwardRefs = new ArrayList<>();
}
