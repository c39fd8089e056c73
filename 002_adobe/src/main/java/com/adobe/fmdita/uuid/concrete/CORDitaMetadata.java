package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Collects the links of the parsed document into forwardRefs, then records them as map or topic
 * metadata (CORMapMetadata or CORTopicMetadata), which goes on with the rest of the chain.
 */
public class CORDitaMetadata extends CORDefaultPostProcess {
	/**
	 * Elements with any DITA reference attribute, plus object elements whose data attribute holds
	 * the link.
	 */
	static final String LINKS = "//*[@href or @conref or @conrefend or @keyref or @conkeyref]|//*[@data and contains(@class,'topic/object')]";

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		if (t.doc == null) {
			throw new ApplicationException("Document of " + t.path + " not parsed");
		}
		DOMReferenceCollector collector = new DOMReferenceCollector();
		new DOMQueryTraverser(LINKS).traverse(t.doc, t.path, collector);
		t.forwardRefs = collector.getRefs();
		// The chosen step takes this step's place: it gets this step's next, and this step does
		// not call super.execute, so the chain goes on only through it.
		CORDefaultPostProcess metadata = isMap(t) ? new CORMapMetadata() : new CORTopicMetadata();
		metadata.setNextCOR(next);
		metadata.execute(t);
	}

	private static boolean isMap(CORPostProcessPOJO t) {
		Element root = t.doc.getDocumentElement();
		// Either the .ditamap extension or a root whose class holds " map/map " counts; the spaces
		// keep a longer token from matching.
		return "ditamap".equals(FilenameUtils.getExtension(t.path))
				|| (root != null && root.getAttribute("class").contains(" map/map "));
	}
}
